/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face.enums;

/** Video (tracking across preview frames) or single-image detection. */
public enum DetectMode {
    ASF_DETECT_MODE_VIDEO,
    ASF_DETECT_MODE_IMAGE
}
