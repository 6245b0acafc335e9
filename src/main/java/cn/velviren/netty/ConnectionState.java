/*
 * Lists the connection phases reported to StateListener callbacks, each carrying a fixed integer
 * code readable through getCode.
 */
package cn.velviren.netty;

public enum  ConnectionState  {

    /**
     * 刚开始连接
     */
    CONNECTING(0),

    /**
     * 已连接成功
     */
    CONNECTED(1),

    /**
     * 连接断开
     */
    DISCONNECTED(2),

    /**
     * 等待重连
     */
    WAITING(3),

    ;

    private int code;

    ConnectionState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
