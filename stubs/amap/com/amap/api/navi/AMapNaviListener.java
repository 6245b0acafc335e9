/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi;

/**
 * What the navigator tells its listeners (added by AMapNavi.addAMapNaviListener), on the main thread. Every method has
 * an empty default, so a listener overrides only what it needs.
 */
public interface AMapNaviListener {
    /** The navigator is ready (right after the listener is added: the stand-in has nothing to load). */
    default void onInitNaviSuccess() {
    }

    /** A route was calculated; AMapNavi.getNaviPath() returns it. */
    default void onCalculateRouteSuccess(int[] routeIds) {
    }

    /** @param errorCode AMapNavi.ROUTE_ERROR_* */
    default void onCalculateRouteFailure(int errorCode) {
    }

    /** @param type NaviType.GPS or NaviType.EMULATOR */
    default void onStartNavi(int type) {
    }

    default void onStopNavi() {
    }

    /** A sentence to speak or show, e.g. when navigation starts. */
    default void onGetNavigationText(String text) {
    }
}
