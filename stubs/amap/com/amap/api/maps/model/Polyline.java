/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map, made by AMap.addPolyline. */
public final class Polyline {
    private static int counter;

    private final String id;
    private final OverlayOwner owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private List<Integer> colorValues;
    private boolean visible;
    private float zIndex;
    private boolean removed;

    /** Stand-in wiring: AMap.addPolyline creates lines. */
    public Polyline(PolylineOptions options, OverlayOwner owner) {
        synchronized (Polyline.class) {
            id = "Polyline" + (++counter);
        }
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        colorValues = options.getColorValues();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = points == null ? new ArrayList<LatLng>() : new ArrayList<>(points);
        changed();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    /** The colour of segment i (points i to i+1). */
    public int getSegmentColor(int i) {
        if (colorValues != null && i >= 0 && i < colorValues.size() && colorValues.get(i) != null) {
            return colorValues.get(i);
        }
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.overlayRemoved(this);
    }

    private void changed() {
        if (!removed) owner.overlayChanged(this);
    }
}
