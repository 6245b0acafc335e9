/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    /** Image format of a camera preview frame (NV21). */
    public static final int CP_PAF_NV21 = 0x802;
    /** Function mask bits for init: detection, recognition (features), 3D angle. */
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x4;
    public static final int ASF_FACE3DANGLE = 0x20;

    private static final String VERSION = "stand-in (no ArcSoft engine; activation always refused)";

    public FaceEngine() {
    }

    /**
     * The licence check. There is no ArcSoft licence service here, so it always refuses:
     * {@link ErrorInfo#MERR_ASF_ACTIVATION_REFUSED}, never {@link ErrorInfo#MOK} or "already activated".
     */
    public static int active(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_REFUSED;
    }

    /** Fills in the version text. */
    public static int getVersion(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        versionInfo.setVersion(VERSION);
        return ErrorInfo.MOK;
    }

    /** The engine cannot start without an activation: always {@link ErrorInfo#MERR_ASF_NOT_ACTIVATED}. */
    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority, int scale,
                    int maxFaceNum, int combinedMask) {
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /** Nothing was initialised, so there is nothing to release. */
    public int unInit() {
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Finds no face: the list is left empty and the engine reports that it is not activated. */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (data == null || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /** Extracts nothing: the feature is left as it is and the engine reports that it is not activated. */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo,
                                  FaceFeature feature) {
        if (data == null || faceInfo == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /** Compares nothing: the similarity stays 0 and the engine reports that it is not activated. */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (feature1 == null || feature2 == null || faceSimilar == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        faceSimilar.setScore(0f);
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }
}
