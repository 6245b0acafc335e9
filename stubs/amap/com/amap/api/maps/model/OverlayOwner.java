/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

/**
 * Stand-in wiring (not an AMap API): the map that holds a marker or a line. Overlays tell it when they change, are
 * removed, or want their info window shown.
 */
public interface OverlayOwner {
    void overlayChanged(Object overlay);

    void overlayRemoved(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    /** The highest z-index of the map's other overlays (0 if none), for setToTop. */
    float topZIndexExcept(Object overlay);
}
