/*
 * Stand-in for the AMap (Gaode) track service SDK (com.amap.api.track), which is not served here and reports to
 * AMap's cloud: the client keeps which track is running and whether it gathers, and answers with the status codes
 * the app checks. Only the members the app calls.
 */
package com.amap.api.track;

/** Status reports of AMapTrackClient (codes: the AMapTrackClient constants), on the main thread. */
public interface OnTrackLifecycleListener {
    void onBindServiceCallback(int status, String message);

    void onStartGatherCallback(int status, String message);

    void onStartTrackCallback(int status, String message);

    void onStopGatherCallback(int status, String message);

    void onStopTrackCallback(int status, String message);
}
