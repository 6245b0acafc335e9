/*
 * RxNetty's WebSocket client handler, extended to report lost connections to state listeners. Both
 * a channel going inactive and a caught exception send DISCONNECTED to a copy of
 * ServiceController's state listeners, unless the stopped flag is set. The inactive path also
 * closes the context. WebSocketPipelineConfigurator creates one of these per channel.
 */
package cn.velviren.netty.pipeline;

import android.util.Log;

import cn.velviren.netty.ConnectionState;
import cn.velviren.netty.ServiceController;
import cn.velviren.netty.StateListener;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.reactivex.netty.client.ClientMetricsEvent;
import io.reactivex.netty.metrics.MetricEventsSubject;
import io.reactivex.netty.protocol.http.websocket.WebSocketClientHandler;

import java.util.ArrayList;

public class WebSocketHandler extends WebSocketClientHandler {

    public WebSocketHandler(WebSocketClientHandshaker handshaker, int maxFramePayloadLength, boolean messageAggregation, MetricEventsSubject<ClientMetricsEvent<?>> eventsSubject) {
        super(handshaker, maxFramePayloadLength, messageAggregation, eventsSubject);
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        super.channelInactive(context);
        if (ServiceController.getInstance().debug) {
            Log.e("netty", "-----channelInactive-->");
        }
        context.close();

        if (ServiceController.getInstance().stopped) {
            return;
        }

        notifyDisconnected();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // The base handler runs first; this path also notifies, so a failure followed by the
        // channel going inactive can deliver DISCONNECTED twice.
        super.exceptionCaught(context, cause);
        if (ServiceController.getInstance().debug) {
            cause.printStackTrace();
            Log.e("netty", "-----exceptionCaught-->" + cause.getMessage());
        }

        // Errors during a requested stop are still logged in debug mode but are not reported to
        // listeners.
        if (ServiceController.getInstance().stopped) {
            return;
        }

        notifyDisconnected();
    }

    private void notifyDisconnected() {
        ArrayList<StateListener> listeners = ServiceController.getInstance().getStateListeners();
        if (listeners != null) {
            // A copy is iterated so listeners may change the list while being notified.
            ArrayList<StateListener> clones = new ArrayList<StateListener>(listeners);
            for (StateListener listener : clones) {
                if (listener != null) {
                    listener.onStateChanged(ConnectionState.DISCONNECTED);
                }
            }
        }
    }

}
