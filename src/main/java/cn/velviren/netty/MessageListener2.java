package cn.velviren.netty;

public interface MessageListener2 {
    void onMessage(String message);
}
