/*
 * Hook that ServiceController.reconnect forwards to once one is set.
 */
package cn.velviren.netty;

interface Reconnector {
    void reconnect();
}
