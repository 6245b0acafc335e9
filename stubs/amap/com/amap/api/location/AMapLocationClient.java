/*
 * Stand-in for the AMap (Gaode) location SDK (com.amap.api.location). The real one locates through AMap's cloud
 * with a key, which cannot be had here, so this reads Android's LocationManager (GPS and network providers) and
 * reports its fixes as AMapLocation objects without address. Only the members the app and its map helpers call.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locates through Android's LocationManager. startLocation checks the location permission (an error fix with
 * ERROR_CODE_FAILURE_LOCATION_PERMISSION without it), picks the providers of the option's mode that are present and
 * enabled (an error fix with ERROR_CODE_FAILURE_NO_PROVIDER if none), reports the newest last known fix first, then
 * asks for updates every option interval. All reports reach the listeners on the main thread.
 */
public class AMapLocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    /** Bumped by every start and stop, so reports posted for an earlier start are dropped. */
    private int generation;
    private AMapLocation lastLocation;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started && location != null) report(new AMapLocation(location), generation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Takes effect at once when the client is running (it restarts). */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
        if (started) startLocation();
    }

    /** Adds a listener (a listener is added once). */
    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    /** Starts (or restarts) locating. */
    public void startLocation() {
        stopUpdates();
        final int gen = ++generation;
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            started = false;
            postError(gen, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION,
                    "缺少定位权限 (no location permission: ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION)");
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (lm != null) {
            List<String> all = lm.getAllProviders();
            AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
            if (fine && mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            List<String> usable = new ArrayList<>();
            for (String p : providers) {
                if (all != null && all.contains(p) && lm.isProviderEnabled(p)) usable.add(p);
            }
            providers = usable;
        }
        if (providers.isEmpty()) {
            started = false;
            postError(gen, AMapLocation.ERROR_CODE_FAILURE_NO_PROVIDER,
                    "定位服务未开启 (no enabled location provider for mode " + option.getLocationMode() + ")");
            return;
        }
        started = true;
        try {
            Location newest = null;
            for (String p : providers) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
            if (newest != null) {
                final AMapLocation first = new AMapLocation(newest);
                main.post(() -> report(first, gen));
                if (option.isOnceLocation()) return;
            }
            for (String p : providers) {
                // Each provider's updates are reported as they arrive, so with both providers
                // enabled, GPS and network fixes interleave. The AMap SDK in Hight_Accuracy mode
                // returns the more accurate result instead.
                lm.requestLocationUpdates(p, option.getInterval(), 0f, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopUpdates();
            started = false;
            postError(gen, AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位失败 (" + e.getMessage() + ")");
        }
    }

    public void stopLocation() {
        generation++;
        stopUpdates();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The last successful fix reported, or null. */
    public AMapLocation getLastKnownLocation() {
        return lastLocation;
    }

    /** Stops and forgets the listeners. */
    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopUpdates() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(updates);
    }

    private void postError(final int gen, int code, String info) {
        final AMapLocation error = new AMapLocation("lbs");
        error.setErrorCode(code);
        error.setErrorInfo(info);
        error.setLocationType(0);
        main.post(() -> report(error, gen));
    }

    private void report(AMapLocation location, int gen) {
        if (gen != generation) return;
        if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            lastLocation = location;
            if (option.isOnceLocation()) stopLocation();
        }
        for (AMapLocationListener l : listeners) l.onLocationChanged(location);
    }
}
