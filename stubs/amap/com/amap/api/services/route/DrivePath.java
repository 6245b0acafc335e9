/*
 * Stand-in for the AMap (Gaode) search SDK (com.amap.api.services). The real searches run in AMap's cloud with a
 * key, which cannot be had here: a drive route is the straight line between its points, and POI searches find
 * nothing. Only the members the app and its map helpers call.
 */
package com.amap.api.services.route;

import java.util.List;

/** One drive route: length in metres, time in seconds, and its steps. */
public class DrivePath {
    private final float distance;
    private final long duration;
    private final List<DriveStep> steps;

    DrivePath(float distance, long duration, List<DriveStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public List<DriveStep> getSteps() {
        return steps;
    }

    /** The name of the strategy: the stand-in's straight line. */
    public String getStrategy() {
        return "直线距离";
    }

    /**
     * Always 0 in this stub, whereas the AMap SDK reports the toll cost of the path.
     */
    public float getTolls() {
        return 0f;
    }
}
