/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

import android.graphics.Rect;

/** One detected face: its box in the frame and its orientation. */
public class FaceInfo {
    private Rect rect;
    private int orient;

    public FaceInfo() {
        this(new Rect(), 0);
    }

    public FaceInfo(Rect rect, int orient) {
        this.rect = rect;
        this.orient = orient;
    }

    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }
}
