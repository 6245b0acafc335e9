/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi.model;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/** A calculated route: its points, length (m), time (s), and where its way points are in the point list. */
public class AMapNaviPath {
    private final List<NaviLatLng> coordList;
    private final List<NaviLatLng> wayPoint;
    private final int allLength;
    private final int allTime;
    private final int[] wayPointIndex;

    /**
     * Stand-in wiring (AMapNavi makes paths).
     *
     * @param coordList     start, way points, end
     * @param wayPoint      the way points
     * @param wayPointIndex index in coordList of each way point
     */
    public AMapNaviPath(List<NaviLatLng> coordList, List<NaviLatLng> wayPoint, int allLength, int allTime,
                        int[] wayPointIndex) {
        this.coordList = new ArrayList<>(coordList);
        this.wayPoint = wayPoint == null ? new ArrayList<NaviLatLng>() : new ArrayList<>(wayPoint);
        this.allLength = allLength;
        this.allTime = allTime;
        this.wayPointIndex = wayPointIndex == null ? new int[0] : wayPointIndex.clone();
    }

    public List<NaviLatLng> getCoordList() {
        return coordList;
    }

    /** Metres. */
    public int getAllLength() {
        return allLength;
    }

    /** Seconds. */
    public int getAllTime() {
        return allTime;
    }

    public int[] getWayPointIndex() {
        return wayPointIndex;
    }

    public List<NaviLatLng> getWayPoint() {
        return wayPoint;
    }

    public NaviLatLng getStartPoint() {
        return coordList.isEmpty() ? null : coordList.get(0);
    }

    public NaviLatLng getEndPoint() {
        return coordList.isEmpty() ? null : coordList.get(coordList.size() - 1);
    }

    /** The box around all points, or null for an empty path. */
    public LatLngBounds getBoundsForPath() {
        if (coordList.isEmpty()) return null;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (NaviLatLng p : coordList) builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
        return builder.build();
    }
}
