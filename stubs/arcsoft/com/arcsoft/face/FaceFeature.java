/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

/** A face feature (the bytes the engine extracts and compares). */
public class FaceFeature {
    private byte[] featureData;

    public FaceFeature() {
        this(new byte[0]);
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
