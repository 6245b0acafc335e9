/*
 * Sets up length-prefixed framing for each new channel, then lets any registered
 * PipelineInitializer append its handlers after the codec.
 */
package cn.velviren.netty.pipeline;

import cn.velviren.netty.PipelineInitializer;
import cn.velviren.netty.ServiceController;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldPrepender;
import io.reactivex.netty.pipeline.PipelineConfigurator;

public class CorePipelineConfigurator implements PipelineConfigurator<ByteBuf, ByteBuf> {

    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        // Reads a 4-byte length at offset 0 and strips it: bytes 00 00 00 05 followed by five
        // payload bytes yield one five-byte frame.
        pipeline.addLast("decoder", new LengthFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
        pipeline.addLast("encoder", new LengthFieldPrepender(4));

        final PipelineInitializer pipelineInitializer = ServiceController.getInstance().getPipelineInitializer();
        if (null != pipelineInitializer) {
            pipelineInitializer.initialize(pipeline);
        }
    }

}
