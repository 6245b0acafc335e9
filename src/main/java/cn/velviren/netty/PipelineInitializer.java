/*
 * Hook fetched from ServiceController; both configurators call it after adding their own handlers.
 */
package cn.velviren.netty;

import io.netty.channel.ChannelPipeline;

public interface PipelineInitializer {

    /**
     * 初始化 {@link ChannelPipeline}：
     * <p>
     * <strong> 实现方只需调用{@link ChannelPipeline#addLast}完成责任链配置即可，不需做pipeline build动作</strong>
     */
    void initialize(ChannelPipeline pipeline);

}
