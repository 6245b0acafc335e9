/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi;

import android.graphics.Bitmap;

/** Looks of the navigation view. */
public class AMapNaviViewOptions {
    private Bitmap carBitmap;

    /** The icon of the car at the route start (a default pin when null). */
    public void setCarBitmap(Bitmap carBitmap) {
        this.carBitmap = carBitmap;
    }

    public Bitmap getCarBitmap() {
        return carBitmap;
    }
}
