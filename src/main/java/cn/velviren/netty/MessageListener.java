/*
 * One-method callback, so a lambda or a Kotlin SAM conversion can implement it.
 */
package cn.velviren.netty;

/**
 * Receives a text message: the listeners added with addMessageListener get each one that arrives
 * from the server, and the running service's own listener gets each one passed to dispatchMessage,
 * to send it.
 */
public interface MessageListener {
    void onMessage(String message);
}
