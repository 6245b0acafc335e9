/*
 * Stand-in for the AMap (Gaode) search SDK (com.amap.api.services). The real searches run in AMap's cloud with a
 * key, which cannot be had here: a drive route is the straight line between its points, and POI searches find
 * nothing. Only the members the app and its map helpers call.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/** One straight leg of a drive route: its two end points, compass direction, length (m) and time (s). */
public class DriveStep {
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final List<LatLonPoint> polyline = new ArrayList<>();
    private final float distance;
    private final float duration;
    private final String orientation;

    DriveStep(LatLonPoint from, LatLonPoint to, float distance, float duration) {
        polyline.add(from);
        polyline.add(to);
        this.distance = distance;
        this.duration = duration;
        this.orientation = distance > 0 ? DIRECTIONS[(int) Math.round(bearing(from, to) / 45.0) % 8] : "";
    }

    /** The points of the leg: [from, to]. */
    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
    }

    /** 8-point compass direction of travel (北, 东北, ...), "" for a leg of length 0. */
    public String getOrientation() {
        return orientation;
    }

    /** E.g. "向东北行驶1234米". */
    public String getInstruction() {
        return orientation.isEmpty() ? "到达" : "向" + orientation + "行驶" + Math.round(distance) + "米";
    }

    /** No road names without a road network. */
    public String getRoad() {
        return "";
    }

    /**
     * Always empty in this stub, whereas the AMap SDK gives the step's driving action, such as a
     * turn.
     */
    public String getAction() {
        return "";
    }

    private static double bearing(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
