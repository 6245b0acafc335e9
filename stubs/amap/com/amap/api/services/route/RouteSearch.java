/*
 * Stand-in for the AMap (Gaode) search SDK (com.amap.api.services). The real searches run in AMap's cloud with a
 * key, which cannot be had here: a drive route is the straight line between its points, and POI searches find
 * nothing. Only the members the app and its map helpers call.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive routes without a road network: the route runs in straight lines from the start through the passed-by points
 * to the end, one DriveStep per leg. Distance is great-circle metres; duration is the time at 40 km/h.
 */
public class RouteSearch {
    /** The default driving strategy (the app also passes it as 0). */
    public static final int DRIVING_SINGLE_DEFAULT = 0;
    /** Speed of the straight route: 40 km/h in metres per second. */
    static final double SPEED_MPS = 40_000.0 / 3600.0;

    public interface OnRouteSearchListener {
        void onDriveRouteSearched(DriveRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidPolygons;
        private final String avoidRoad;

        /**
         * @param mode           strategy (DRIVING_SINGLE_DEFAULT; the straight route is the same for all)
         * @param passedByPoints points to pass on the way, or null
         * @param avoidPolygons  areas to avoid, or null (kept; a straight line cannot avoid them)
         * @param avoidRoad      road name to avoid, or "" (kept)
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public int getMode() {
            return mode;
        }

        public List<LatLonPoint> getPassedByPoints() {
            return passedByPoints;
        }

        public List<List<LatLonPoint>> getAvoidpolygons() {
            return avoidPolygons;
        }

        public String getAvoidRoad() {
            return avoidRoad;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Blocking: a result with one path.
     *
     * @throws AMapException (CODE_AMAP_INVALID_PARAMS) when the query has no start or end point
     */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) throws AMapException {
        if (query == null || query.getFromAndTo() == null
                || query.getFromAndTo().getFrom() == null || query.getFromAndTo().getTo() == null) {
            throw new AMapException("起点或终点为空 (the query needs a start and an end point)");
        }
        List<LatLonPoint> points = new ArrayList<>();
        points.add(query.getFromAndTo().getFrom());
        if (query.getPassedByPoints() != null) {
            for (LatLonPoint p : query.getPassedByPoints()) if (p != null) points.add(p);
        }
        points.add(query.getFromAndTo().getTo());
        List<DriveStep> steps = new ArrayList<>();
        float distance = 0f;
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLonPoint a = points.get(i);
            LatLonPoint b = points.get(i + 1);
            float d = AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                    new LatLng(b.getLatitude(), b.getLongitude()));
            distance += d;
            steps.add(new DriveStep(a, b, d, (float) (d / SPEED_MPS)));
        }
        DrivePath path = new DrivePath(distance, Math.round(distance / SPEED_MPS), steps);
        List<DrivePath> paths = new ArrayList<>();
        paths.add(path);
        return new DriveRouteResult(query, paths);
    }

    /** The listener receives the result with CODE_AMAP_SUCCESS (or null and the error code), on the main thread. */
    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        final OnRouteSearchListener l = listener;
        if (l == null) return;
        DriveRouteResult result = null;
        int code = AMapException.CODE_AMAP_SUCCESS;
        // The whole route is worked out here on the caller's thread, so the call returns only once
        // it is done, and only the callback is posted; the AMap SDK instead runs the search in the
        // background and returns at once.
        try {
            result = calculateDriveRoute(query);
        } catch (AMapException e) {
            code = e.getErrorCode();
        }
        final DriveRouteResult r = result;
        final int c = code;
        main.post(() -> l.onDriveRouteSearched(r, c));
    }
}
