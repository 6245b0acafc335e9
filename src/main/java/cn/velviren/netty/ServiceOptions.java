/*
 * Fluent builder of connection settings: the public setters return this for chaining, and
 * ServiceController.applyOptions reads the package-private getters to fill Settings.
 */
package cn.velviren.netty;

public class ServiceOptions {
    private String name = "";

    private String host = "";

    private int retryCount = 0;

    private boolean secure = false;

    /**
     * applyOptions copies this over Settings.port, so this default replaces the Settings default
     * whenever options are applied.
     */
    private int port = 101;

    private boolean foreground = false;

    /**
     * When true, applyOptions chooses mode 1 and the web service name; when false, retryCount and
     * name go to the core service instead.
     */
    private boolean webEnabled = false;

    public ServiceOptions() {}

    public ServiceOptions setName(String name) {
        this.name = name;
        return this;
    }

    public ServiceOptions setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    String getName() {
        return name;
    }

    public ServiceOptions setHost(String host) {
        this.host = host;
        return this;
    }

    String getHost() {
        return host;
    }

    int getRetryCount() {
        return retryCount;
    }

    boolean isSecure() {
        return secure;
    }

    public ServiceOptions setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    int getPort() {
        return port;
    }

    public ServiceOptions setPort(int port) {
        this.port = port;
        return this;
    }

    boolean isForeground() {
        return foreground;
    }

    public ServiceOptions setForeground(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    boolean isWebEnabled() {
        return webEnabled;
    }

    public ServiceOptions setWebEnabled(boolean webEnabled) {
        this.webEnabled = webEnabled;
        return this;
    }
}
