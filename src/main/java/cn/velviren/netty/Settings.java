/*
 * Static settings shared across the package: ServiceController.applyOptions writes them, and
 * JobService reads mode and foreground to pick and start a service.
 */
package cn.velviren.netty;

final class Settings {
    static String webServiceName = "";
    static String coreServiceName = "";
    static int port = 108;
    static boolean secure = false;
    static boolean foreground = false;
    static int retryCount = 0;
    static int mode = 0;
    static String host = "";
    static String webSocketUrl = "";
    static int notificationId = 1001;
    static boolean debug = false;
}
