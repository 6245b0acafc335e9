package cn.velviren.netty;

final class Settings {
    static String webServiceName = "";
    static String coreServiceName = "";
    static int port = 108;
    static boolean secure = false;
    static boolean foreground = false;
    static int retryCount = 0;
    static int mode = 0;
}
