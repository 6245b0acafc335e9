/*
 * Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api.maps), which is not served here: a plain map view that
 * keeps its markers, lines, camera and settings, and model classes. Only the members the app and its map helpers call.
 */
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BasePointOverlay;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a marker along a list of points at even speed over a total duration (seconds), on the main thread in
 * 40 ms steps, turning it to face its direction of travel.
 */
public class MovingPointOverlay {
    private static final long STEP_MS = 40L;

    private final BasePointOverlay overlay;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private long totalDurationMs = 10_000L;
    private long startTime;
    private boolean moving;
    private final Runnable step = this::step;

    public MovingPointOverlay(AMap map, BasePointOverlay overlay) {
        this.overlay = overlay;
    }

    /** The path; the point is put on its first point. */
    public void setPoints(List<LatLng> newPoints) {
        stopMove();
        points.clear();
        if (newPoints != null) {
            for (LatLng p : newPoints) if (p != null) points.add(p);
        }
        if (!points.isEmpty() && overlay != null) overlay.setPosition(points.get(0));
    }

    /** @param seconds time from the first point to the last */
    public void setTotalDuration(int seconds) {
        totalDurationMs = Math.max(0, seconds) * 1000L;
    }

    public void startSmoothMove() {
        if (overlay == null || points.isEmpty()) return;
        if (points.size() == 1 || totalDurationMs == 0) {
            overlay.setPosition(points.get(points.size() - 1));
            return;
        }
        startTime = SystemClock.uptimeMillis();
        moving = true;
        main.removeCallbacks(step);
        main.post(step);
    }

    /** Stops where the point is now. */
    public void stopMove() {
        moving = false;
        main.removeCallbacks(step);
    }

    public LatLng getPosition() {
        return overlay == null ? null : overlay.getPosition();
    }

    public void destroy() {
        stopMove();
        points.clear();
    }

    private void step() {
        if (!moving) return;
        float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalDurationMs);
        placeAt(fraction);
        if (fraction >= 1f) {
            moving = false;
        } else {
            main.postDelayed(step, STEP_MS);
        }
    }

    private void placeAt(float fraction) {
        double total = 0;
        double[] lengths = new double[points.size() - 1];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = AMapUtils.calculateLineDistance(points.get(i), points.get(i + 1));
            total += lengths[i];
        }
        double wanted = total * fraction;
        for (int i = 0; i < lengths.length; i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            if (wanted <= lengths[i] || i == lengths.length - 1) {
                double t = lengths[i] <= 0 ? 1.0 : Math.min(1.0, wanted / lengths[i]);
                if (lengths[i] > 0) overlay.setRotateAngle(bearing(a, b));
                overlay.setPosition(new LatLng(a.latitude + (b.latitude - a.latitude) * t,
                        a.longitude + (b.longitude - a.longitude) * t));
                return;
            }
            wanted -= lengths[i];
        }
    }

    /** Initial bearing from a to b, degrees clockwise from north. */
    private static float bearing(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }
}
