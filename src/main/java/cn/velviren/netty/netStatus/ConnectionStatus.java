/*
 * Only two states, with no in-between value for a connection being made.
 */
package cn.velviren.netty.netStatus;

/**
 * Network state of the connection.
 */
public enum ConnectionStatus {
    CONNECTED, DISCONNECTED
}
