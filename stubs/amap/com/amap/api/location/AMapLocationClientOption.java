/*
 * Stand-in for the AMap (Gaode) location SDK (com.amap.api.location). The real one locates through AMap's cloud
 * with a key, which cannot be had here, so this reads Android's LocationManager (GPS and network providers) and
 * reports its fixes as AMapLocation objects without address. Only the members the app and its map helpers call.
 */
package com.amap.api.location;

/** How an AMapLocationClient locates. Defaults: high accuracy, every 2000 ms, continuous, address wanted. */
public class AMapLocationClientOption {
    /** Which providers are read: network only, GPS only, or both. */
    public enum AMapLocationMode {
        Battery_Saving,
        Device_Sensors,
        Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000L;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode == null ? AMapLocationMode.Hight_Accuracy : locationMode;
    }

    /** Milliseconds between fixes (at least 1000). */
    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = Math.max(1000L, interval);
    }

    /** One fix per startLocation, then the client stops by itself. */
    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    /** Kept; the stand-in has no reverse geocoding, so addresses stay empty either way. */
    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
