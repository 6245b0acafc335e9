/*
 * Netty's length-field frame decoder, with constructors passed straight through, extended to
 * report a lost connection. When the channel goes inactive, it closes the context. Unless
 * ServiceController marks the service as stopped, it then tells every registered StateListener
 * that the state is DISCONNECTED. CorePipelineConfigurator installs it as the first handler of
 * each channel.
 */
package cn.velviren.netty.pipeline;

import android.util.Log;

import cn.velviren.netty.ConnectionState;
import cn.velviren.netty.ServiceController;
import cn.velviren.netty.StateListener;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.ArrayList;

public class LengthFrameDecoder extends LengthFieldBasedFrameDecoder {

    public LengthFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
    }

    public LengthFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    public LengthFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
    }

    public LengthFrameDecoder(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean failFast) {
        super(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, failFast);
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        // The base decoder handles the inactive event first, so any bytes still buffered are
        // decoded before the close and the notification.
        super.channelInactive(context);
        if (ServiceController.getInstance().debug) {
            Log.e("netty", "-----channelInactive-->");
        }
        context.close();

        // A close that follows stopCoreService is expected, so listeners are not told about it.
        if (ServiceController.getInstance().stopped) {
            return;
        }

        notifyDisconnected();
    }

    private void notifyDisconnected() {
        ArrayList<StateListener> listeners = ServiceController.getInstance().getStateListeners();
        if (listeners != null) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException; null entries are skipped.
            ArrayList<StateListener> clones = new ArrayList<StateListener>(listeners);
            for (StateListener listener : clones) {
                if (listener != null) {
                    listener.onStateChanged(ConnectionState.DISCONNECTED);
                }
            }
        }
    }
}
