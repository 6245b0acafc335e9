/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a new line looks like; all setters return this. Width in pixels, default 10; colour default black. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xFF000000;
    private List<Integer> colorValues;
    private boolean visible = true;
    private float zIndex;

    public PolylineOptions add(LatLng point) {
        if (point != null) points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... morePoints) {
        if (morePoints != null) {
            for (LatLng p : morePoints) add(p);
        }
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> morePoints) {
        if (morePoints != null) {
            for (LatLng p : morePoints) add(p);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** One colour per segment (segment i joins point i and i+1); missing entries use color. */
    public PolylineOptions colorValues(List<Integer> colors) {
        this.colorValues = colors == null ? null : new ArrayList<>(colors);
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public List<Integer> getColorValues() {
        return colorValues;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getZIndex() {
        return zIndex;
    }
}
