/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps;

import android.content.Context;

/**
 * Keeps the application context for the parts that are called without one (BitmapDescriptorFactory.fromResource).
 * The map view, the location client, the route search and the navigator call initialize themselves.
 */
public final class MapsInitializer {
    private static volatile Context context;

    private MapsInitializer() {
    }

    public static void initialize(Context ctx) {
        if (ctx != null && context == null) {
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
        }
    }

    /** The context given to initialize, or null before any map part was created. */
    public static Context getContext() {
        return context;
    }
}
