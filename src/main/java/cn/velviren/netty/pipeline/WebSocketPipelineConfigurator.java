/*
 * Builds a WebSocket client pipeline for each new channel from handshake settings fixed at
 * construction. Every call creates a fresh handshaker and WebSocketHandler. It then appends the
 * HTTP codec, the aggregator and the handler in that order, followed by any handlers from the
 * registered PipelineInitializer.
 */
package cn.velviren.netty.pipeline;

import cn.velviren.netty.PipelineInitializer;
import cn.velviren.netty.ServiceController;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.reactivex.netty.client.ClientMetricsEvent;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.pipeline.PipelineConfigurator;

import java.net.URI;

public class WebSocketPipelineConfigurator<R, W> implements PipelineConfigurator<R, W> {

    private final URI uri;
    private final WebSocketVersion version;
    private final String subprotocol;
    private final boolean allowExtensions;
    private final int maxFramePayloadLength;
    private final boolean messageAggregation;
    private final MetricEventsSubject<ClientMetricsEvent<?>> subject;

    public WebSocketPipelineConfigurator(URI uri, WebSocketVersion version, String subprotocol, boolean allowExtensions, int maxFramePayloadLength, boolean messageAggregation, MetricEventsSubject<ClientMetricsEvent<?>> subject) {
        this.uri = uri;
        this.version = version;
        this.subprotocol = subprotocol;
        this.allowExtensions = allowExtensions;
        this.maxFramePayloadLength = maxFramePayloadLength;
        this.messageAggregation = messageAggregation;
        this.subject = subject;
    }

    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        // A new handshaker per pipeline because each connection performs its own handshake; empty
        // DefaultHttpHeaders means no extra request headers, and maxFramePayloadLength caps
        // incoming frame size both here and in the handler.
        WebSocketClientHandshaker mHandShaker = WebSocketClientHandshakerFactory.newHandshaker(uri, version, subprotocol, allowExtensions, new DefaultHttpHeaders(), maxFramePayloadLength);
        WebSocketHandler mWebSocketHandler = new WebSocketHandler(mHandShaker, maxFramePayloadLength, messageAggregation, subject);
        // Order matters for inbound data: the codec turns bytes into HTTP objects, the aggregator
        // merges them into one full response with at most 8192 bytes of content, and only then
        // does the handler see the handshake reply.
        pipeline.addLast(new HttpClientCodec());
        pipeline.addLast(new HttpObjectAggregator(8192));
        pipeline.addLast(mWebSocketHandler);

        final PipelineInitializer pipelineInitializer = ServiceController.getInstance().getPipelineInitializer();
        if (null != pipelineInitializer) {
            pipelineInitializer.initialize(pipeline);
        }
    }

}
