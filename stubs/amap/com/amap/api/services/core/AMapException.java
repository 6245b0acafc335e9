/*
 * Stand-in for the AMap (Gaode) search SDK (com.amap.api.services). The real searches run in AMap's cloud with a
 * key, which cannot be had here: a drive route is the straight line between its points, and POI searches find
 * nothing. Only the members the app and its map helpers call.
 */
package com.amap.api.services.core;

/** A failed search; the code is also what the asynchronous listeners receive. */
public class AMapException extends Exception {
    /** The code of a successful search in the listeners. */
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** Stand-in code: the query lacks a needed value (a start or end point). */
    public static final int CODE_AMAP_INVALID_PARAMS = 1901;

    private final int errorCode;

    public AMapException(String message) {
        this(message, CODE_AMAP_INVALID_PARAMS);
    }

    public AMapException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
