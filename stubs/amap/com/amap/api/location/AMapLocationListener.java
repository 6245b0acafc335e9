/*
 * Stand-in for the AMap (Gaode) location SDK (com.amap.api.location). The real one locates through AMap's cloud
 * with a key, which cannot be had here, so this reads Android's LocationManager (GPS and network providers) and
 * reports its fixes as AMapLocation objects without address. Only the members the app and its map helpers call.
 */
package com.amap.api.location;

/** Receives each fix (or error) of an AMapLocationClient, on the main thread. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
