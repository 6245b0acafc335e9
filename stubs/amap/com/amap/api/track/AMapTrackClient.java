/*
 * Stand-in for the AMap (Gaode) track service SDK (com.amap.api.track), which is not served here and reports to
 * AMap's cloud: the client keeps which track is running and whether it gathers, and answers with the status codes
 * the app checks. Only the members the app calls.
 */
package com.amap.api.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the running track and the gathering state and reports each change to the listener given with the call
 * (posted to the main thread). A track must be started before gathering. The app treats 2005/2006/2007 as "track
 * started" and 2009/2010 as "gathering started".
 */
public class AMapTrackClient {
    /** Bound to the (local) track service: reported once, before the first track start. */
    public static final int BIND_SERVICE_SUCCESS = 2001;
    /** startTrack with a null TrackParam or a service/terminal id that is not positive. */
    public static final int START_TRACK_INVALID_PARAM = 2002;
    public static final int START_TRACK_SUCCESS = 2005;
    /** startTrack for the track that already runs. */
    public static final int START_TRACK_ALREADY_STARTED = 2007;
    /** startGather with no started track. */
    public static final int START_GATHER_TRACK_NOT_STARTED = 2008;
    /** startGather while already gathering. */
    public static final int START_GATHER_ALREADY_STARTED = 2009;
    public static final int START_GATHER_SUCCESS = 2010;
    public static final int STOP_GATHER_SUCCESS = 2013;
    public static final int STOP_TRACK_SUCCESS = 2014;
    /** stopTrack for a track that is not the running one (or none runs). */
    public static final int STOP_TRACK_NOT_STARTED = 2015;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int locationMode;
    private boolean bound;
    private TrackParam track;
    private boolean gathering;

    public AMapTrackClient(Context context) {
    }

    /** Kept; the app passes an AMapLocationMode ordinal. */
    public void setLocationMode(int mode) {
        locationMode = mode;
    }

    public int getLocationMode() {
        return locationMode;
    }

    public void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
        if (!bound) {
            bound = true;
            post(listener, Kind.BIND, BIND_SERVICE_SUCCESS, "绑定服务成功");
        }
        if (param == null || param.getSid() <= 0 || param.getTid() <= 0) {
            post(listener, Kind.START_TRACK, START_TRACK_INVALID_PARAM, "参数错误 (service and terminal id must be positive)");
        } else if (track != null && same(track, param)) {
            post(listener, Kind.START_TRACK, START_TRACK_ALREADY_STARTED, "轨迹服务已启动");
        } else {
            track = param;
            gathering = false;
            post(listener, Kind.START_TRACK, START_TRACK_SUCCESS, "轨迹服务启动成功");
        }
    }

    public void startGather(OnTrackLifecycleListener listener) {
        if (track == null) {
            post(listener, Kind.START_GATHER, START_GATHER_TRACK_NOT_STARTED, "轨迹服务未启动");
        } else if (gathering) {
            post(listener, Kind.START_GATHER, START_GATHER_ALREADY_STARTED, "定位采集已开启");
        } else {
            gathering = true;
            post(listener, Kind.START_GATHER, START_GATHER_SUCCESS, "定位采集开启成功");
        }
    }

    public void stopGather(OnTrackLifecycleListener listener) {
        gathering = false;
        post(listener, Kind.STOP_GATHER, STOP_GATHER_SUCCESS, "定位采集已停止");
    }

    public void stopTrack(TrackParam param, OnTrackLifecycleListener listener) {
        if (track != null && param != null && same(track, param)) {
            track = null;
            gathering = false;
            post(listener, Kind.STOP_TRACK, STOP_TRACK_SUCCESS, "轨迹服务已停止");
        } else {
            post(listener, Kind.STOP_TRACK, STOP_TRACK_NOT_STARTED, "轨迹服务未启动");
        }
    }

    /** The running track, or null. */
    public TrackParam getTrackParam() {
        return track;
    }

    public boolean isGathering() {
        return gathering;
    }

    private static boolean same(TrackParam a, TrackParam b) {
        return a.getSid() == b.getSid() && a.getTid() == b.getTid() && a.getTrackId() == b.getTrackId();
    }

    private enum Kind { BIND, START_TRACK, START_GATHER, STOP_GATHER, STOP_TRACK }

    private void post(final OnTrackLifecycleListener listener, final Kind kind, final int code, final String message) {
        if (listener == null) return;
        main.post(() -> {
            switch (kind) {
                case BIND:
                    listener.onBindServiceCallback(code, message);
                    break;
                case START_TRACK:
                    listener.onStartTrackCallback(code, message);
                    break;
                case START_GATHER:
                    listener.onStartGatherCallback(code, message);
                    break;
                case STOP_GATHER:
                    listener.onStopGatherCallback(code, message);
                    break;
                default:
                    listener.onStopTrackCallback(code, message);
                    break;
            }
        });
    }
}
