/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a navigation route on a map: one line through its points, and start/end markers (a default pin unless a
 * bitmap, or null for none, was set).
 */
public class RouteOverLay {
    private static final int DEFAULT_COLOR = 0xFF2C9BFA;

    private final AMap map;
    private final AMapNaviPath path;
    private float width = 40f;
    private boolean startIconSet;
    private boolean endIconSet;
    private Bitmap startBitmap;
    private Bitmap endBitmap;
    private Polyline polyline;
    private Marker startMarker;
    private Marker endMarker;

    /**
     * The context is ignored in this stub, which draws only default pins or the bitmaps that were
     * set, while the SDK's overlay draws its own route icons.
     */
    public RouteOverLay(AMap map, AMapNaviPath path, Context context) {
        this.map = map;
        this.path = path;
    }

    /** null: no start marker. */
    public void setStartPointBitmap(Bitmap bitmap) {
        startIconSet = true;
        startBitmap = bitmap;
    }

    /** null: no end marker. */
    public void setEndPointBitmap(Bitmap bitmap) {
        endIconSet = true;
        endBitmap = bitmap;
    }

    /** Line width in pixels (default 40). */
    public void setWidth(float width) {
        this.width = width;
    }

    public AMapNaviPath getAMapNaviPath() {
        return path;
    }

    /** One colour for the whole route. */
    public void addToMap() {
        addToMap(null, null);
    }

    /**
     * The route cut at the given point indexes (e.g. the path's way point indexes) into pieces coloured
     * colors[0], colors[1], ... in turn; without colours the default blue.
     */
    public void addToMap(int[] colors, int[] indexes) {
        removeFromMap();
        if (map == null || path == null || path.getCoordList().isEmpty()) return;
        List<NaviLatLng> coords = path.getCoordList();
        List<LatLng> points = new ArrayList<>();
        for (NaviLatLng p : coords) points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        int[] cuts = indexes == null ? new int[0] : indexes.clone();
        Arrays.sort(cuts);
        List<Integer> segmentColors = new ArrayList<>();
        int piece = 0;
        int nextCut = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            while (nextCut < cuts.length && cuts[nextCut] <= i) {
                if (cuts[nextCut] > 0) piece++;
                nextCut++;
            }
            segmentColors.add(colors == null || colors.length == 0 ? DEFAULT_COLOR : colors[piece % colors.length]);
        }
        int firstColor = segmentColors.isEmpty() ? DEFAULT_COLOR : segmentColors.get(0);
        polyline = map.addPolyline(new PolylineOptions().addAll(points).width(width).color(firstColor)
                .colorValues(segmentColors));
        BitmapDescriptor startIcon = icon(startIconSet, startBitmap);
        if (startIcon != null) {
            startMarker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(startIcon));
        }
        BitmapDescriptor endIcon = icon(endIconSet, endBitmap);
        if (endIcon != null) {
            endMarker = map.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).icon(endIcon));
        }
    }

    public void removeFromMap() {
        if (polyline != null) polyline.remove();
        if (startMarker != null) startMarker.remove();
        if (endMarker != null) endMarker.remove();
        polyline = null;
        startMarker = null;
        endMarker = null;
    }

    private static BitmapDescriptor icon(boolean set, Bitmap bitmap) {
        if (!set) return BitmapDescriptorFactory.defaultMarker();
        return bitmap == null ? null : BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
