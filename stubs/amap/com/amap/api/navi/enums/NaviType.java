/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi.enums;

/** Kinds of navigation for AMapNavi.startNavi. */
public final class NaviType {
    /** Real navigation following the device position (the app also passes it as 1). */
    public static final int GPS = 1;
    /** Simulated drive along the route. */
    public static final int EMULATOR = 2;

    private NaviType() {
    }
}
