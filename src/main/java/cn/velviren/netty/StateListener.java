/*
 * Callback for connection state; pipeline handlers invoke it with DISCONNECTED.
 */
package cn.velviren.netty;

public interface StateListener {
    void onStateChanged(ConnectionState state);
}
