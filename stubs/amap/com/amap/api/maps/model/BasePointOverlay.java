/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

/** A map overlay drawn at one point (Marker is the one kind here); MovingPointOverlay moves it. */
public abstract class BasePointOverlay {
    public abstract LatLng getPosition();

    public abstract void setPosition(LatLng position);

    /** Rotation of the icon in degrees, clockwise from north. */
    public abstract float getRotateAngle();

    public abstract void setRotateAngle(float angle);

    public abstract void remove();
}
