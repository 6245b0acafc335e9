/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain map view: no tiles. It draws its map's lines, and its markers (their icon, or a dot), over a grey ground,
 * shows the info window of one marker as a child view, pans on drag (when scroll gestures are on) and reports taps on
 * markers. The host forwards the lifecycle calls; the camera survives onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";

    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MapsInitializer.initialize(context);
        map = new AMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        setBackgroundColor(0xFFEDEDED);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera kept by onSaveInstanceState, if the bundle has one. */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        if (savedInstanceState != null) {
            double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (c != null && c.length == 5) {
                map.restoreCamera(new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
            }
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Keeps the camera (target, zoom, tilt, bearing) in the bundle. */
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA,
                new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
    }

    /** Removes every overlay and listener of the map. */
    public void onDestroy() {
        resumed = false;
        destroyed = true;
        map.destroy();
    }

    /** Nothing is cached, so nothing to free. */
    public void onLowMemory() {
    }

    /** Stand-in state: onCreate called and not destroyed since. */
    public boolean isCreated() {
        return created && !destroyed;
    }

    /** Stand-in state: between onResume and onPause. */
    public boolean isResumed() {
        return resumed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.onAttached();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.positionInfoWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Object> overlays = new ArrayList<>();
        overlays.addAll(map.polylines());
        overlays.addAll(map.markers());
        Collections.sort(overlays, (a, b) -> Float.compare(zIndex(a), zIndex(b)));
        for (Object o : overlays) {
            if (o instanceof Polyline) drawPolyline(canvas, (Polyline) o);
            else drawMarker(canvas, (Marker) o);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags and taps are handled here: there is no pinch zoom, rotation or
        // tilt gesture, unlike the AMap SDK's map view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    dragging = map.getUiSettings().isScrollGesturesEnabled();
                }
                if (dragging) {
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.panFinished();
                } else if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    if (!map.onTap(event.getX(), event.getY())) performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.panFinished();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float zIndex(Object o) {
        return o instanceof Polyline ? ((Polyline) o).getZIndex() : ((Marker) o).getZIndex();
    }

    private void drawPolyline(Canvas canvas, Polyline line) {
        if (!line.isVisible()) return;
        List<LatLng> points = line.getPoints();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(line.getWidth());
        for (int i = 0; i + 1 < points.size(); i++) {
            Point a = map.toScreenLocation(points.get(i));
            Point b = map.toScreenLocation(points.get(i + 1));
            paint.setColor(line.getSegmentColor(i));
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        if (!marker.isVisible() || marker.getPosition() == null) return;
        Point p = map.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            canvas.save();
            canvas.rotate(marker.getRotateAngle(), p.x, p.y);
            canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.getAnchorU(),
                    p.y - icon.getHeight() * marker.getAnchorV(), null);
            canvas.restore();
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(p.x, p.y, 8f, paint);
        }
    }
}
