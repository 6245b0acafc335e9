/*
 * Stand-in for the AMap (Gaode) track service SDK (com.amap.api.track), which is not served here and reports to
 * AMap's cloud: the client keeps which track is running and whether it gathers, and answers with the status codes
 * the app checks. Only the members the app calls.
 */
package com.amap.api.track;

/** Which track to report to: service, terminal and (optional, 0 = none) track id. */
public class TrackParam {
    private final long sid;
    private final long tid;
    private long trackId;

    public TrackParam(long sid, long tid) {
        this.sid = sid;
        this.tid = tid;
    }

    public long getSid() {
        return sid;
    }

    public long getTid() {
        return tid;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }
}
