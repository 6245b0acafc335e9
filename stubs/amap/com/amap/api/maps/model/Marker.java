/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.model;

/** A point on the map, made by AMap.addMarker. Its changes are kept and shown by the map. */
public final class Marker extends BasePointOverlay {
    private static int counter;

    private final String id;
    private final OverlayOwner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float anchorU;
    private float anchorV;
    private boolean visible;
    private boolean clickable = true;
    private float zIndex;
    private float rotateAngle;
    private boolean removed;

    /** Stand-in wiring: AMap.addMarker creates markers. */
    public Marker(MarkerOptions options, OverlayOwner owner) {
        synchronized (Marker.class) {
            id = "Marker" + (++counter);
        }
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public String getId() {
        return id;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
        changed();
    }

    /** A marker that is not clickable ignores taps (no click listener call, no info window). */
    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    /** Puts the marker above every other overlay of its map. */
    public void setToTop() {
        if (removed) return;
        float top = owner.topZIndexExcept(this);
        if (zIndex <= top) {
            zIndex = top + 1f;
            changed();
        }
    }

    @Override
    public float getRotateAngle() {
        return rotateAngle;
    }

    @Override
    public void setRotateAngle(float angle) {
        rotateAngle = angle;
        changed();
    }

    /** Asks the map's InfoWindowAdapter for a view (title/snippet text without one) and shows it over the marker. */
    public void showInfoWindow() {
        if (!removed) owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (!removed) owner.hideInfoWindow(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public void remove() {
        if (removed) return;
        owner.hideInfoWindow(this);
        removed = true;
        owner.overlayRemoved(this);
    }

    private void changed() {
        if (!removed) owner.overlayChanged(this);
    }

    @Override
    public String toString() {
        return id + "@" + position;
    }
}
