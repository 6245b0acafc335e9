package cn.velviren.netty;

/**
 * Receives each text message that arrives from the server.
 */
public interface MessageListener {
    void onMessage(String message);
}
