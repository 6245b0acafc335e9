/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi;

/** What the navigation view tells its host. */
public interface AMapNaviViewListener {
    /** The driver pressed the view's "退出导航" button. */
    default void onNaviCancel() {
    }
}
