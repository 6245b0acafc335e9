/*
 * Stand-in for the AMap (Gaode) navigation SDK (com.amap.api.navi), which is not served here: routes are the
 * straight line between their points (great-circle length, time at 40 km/h), and navigation keeps its state and tells
 * its listeners, without a guidance engine. Only the members the app and its map helpers call.
 */
package com.amap.api.navi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigator (one per process). calculateDriveRoute makes the straight route at once and tells the listeners;
 * startNavi/stopNavi keep whether (and how) it navigates and tell the listeners. Listener calls are posted to the
 * main thread.
 */
public class AMapNavi {
    /** Stand-in failure code: a start or end point is missing. */
    public static final int ROUTE_ERROR_INVALID_POINTS = 2;
    /** Stand-in failure code: no start given and no known device position (or no permission to read it). */
    public static final int ROUTE_ERROR_NO_START = 3;
    /** Speed of the straight route: 40 km/h in metres per second. */
    private static final double SPEED_MPS = 40_000.0 / 3600.0;

    private static AMapNavi instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private AMapNaviPath naviPath;
    private int routeId;
    private int naviType = -1;

    private AMapNavi(Context context) {
        this.context = context;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AMapNavi(app != null ? app : context);
            MapsInitializer.initialize(instance.context);
        }
        return instance;
    }

    /** Stops navigating and drops the instance and its listeners; getInstance makes a new one. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.naviType = -1;
            instance.listeners.clear();
            instance.main.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    /** Adds a listener (once) and tells it the navigator is ready. */
    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onInitNaviSuccess();
        });
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * The straight route from the first start point through the way points to the last end point.
     *
     * @param strategy kept only (one straight route for every strategy)
     * @return false (and onCalculateRouteFailure) when a start or end point is missing
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
                                       int strategy) {
        NaviLatLng start = from == null || from.isEmpty() ? null : from.get(0);
        NaviLatLng end = to == null || to.isEmpty() ? null : to.get(to.size() - 1);
        if (start == null || end == null) {
            fail(ROUTE_ERROR_INVALID_POINTS);
            return false;
        }
        List<NaviLatLng> coords = new ArrayList<>();
        List<NaviLatLng> ways = new ArrayList<>();
        coords.add(start);
        if (wayPoints != null) {
            for (NaviLatLng p : wayPoints) {
                if (p != null) {
                    coords.add(p);
                    ways.add(p);
                }
            }
        }
        coords.add(end);
        double length = 0;
        for (int i = 0; i + 1 < coords.size(); i++) {
            length += AMapUtils.calculateLineDistance(toLatLng(coords.get(i)), toLatLng(coords.get(i + 1)));
        }
        int[] wayIndex = new int[ways.size()];
        for (int i = 0; i < wayIndex.length; i++) wayIndex[i] = i + 1;
        // Time comes only from the fixed speed, unlike the SDK, whose time comes from its own
        // route calculation: a 1,200 m route gives round(1200 / 11.11) = 108 s, which startNavi
        // shows as (108 + 59) / 60 = 2 minutes.
        naviPath = new AMapNaviPath(coords, ways, (int) Math.round(length), (int) Math.round(length / SPEED_MPS), wayIndex);
        // This stub always reports exactly one route id, counting up from 1 for each navigator,
        // whatever the strategy, while the SDK can report several routes for a multi-route
        // strategy.
        final int[] ids = {++routeId};
        main.post(() -> {
            for (AMapNaviListener l : listeners) l.onCalculateRouteSuccess(ids);
        });
        return true;
    }

    /** As above, starting from the device's newest last known position (GPS or network, permission needed). */
    public boolean calculateDriveRoute(List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        NaviLatLng start = lastKnownPosition();
        if (start == null) {
            fail(ROUTE_ERROR_NO_START);
            return false;
        }
        List<NaviLatLng> from = new ArrayList<>();
        from.add(start);
        return calculateDriveRoute(from, to, wayPoints, strategy);
    }

    /** The last calculated route, or null. */
    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    /**
     * Starts navigating the calculated route: onStartNavi(type), then onGetNavigationText with the route's length and
     * time ("开始导航，全程约1.2公里，预计需要2分钟").
     *
     * @return false when no route was calculated
     */
    public boolean startNavi(final int type) {
        final AMapNaviPath path = naviPath;
        if (path == null) return false;
        naviType = type;
        final String text = String.format(Locale.CHINA, "开始导航，全程约%.1f公里，预计需要%d分钟",
                path.getAllLength() / 1000.0, (path.getAllTime() + 59) / 60);
        main.post(() -> {
            for (AMapNaviListener l : listeners) l.onStartNavi(type);
            for (AMapNaviListener l : listeners) l.onGetNavigationText(text);
        });
        return true;
    }

    /** Stops navigating (onStopNavi); nothing when not navigating. */
    public void stopNavi() {
        if (naviType == -1) return;
        naviType = -1;
        main.post(() -> {
            for (AMapNaviListener l : listeners) l.onStopNavi();
        });
    }

    /** The NaviType of the running navigation, -1 when not navigating. */
    public int getNaviType() {
        return naviType;
    }

    private void fail(final int code) {
        main.post(() -> {
            for (AMapNaviListener l : listeners) l.onCalculateRouteFailure(code);
        });
    }

    private NaviLatLng lastKnownPosition() {
        boolean fine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location newest = null;
        try {
            List<String> providers = new ArrayList<>();
            if (fine) providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
            for (String p : providers) {
                if (!lm.getAllProviders().contains(p)) continue;
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : new NaviLatLng(newest.getLatitude(), newest.getLongitude());
    }

    private static LatLng toLatLng(NaviLatLng p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }
}
