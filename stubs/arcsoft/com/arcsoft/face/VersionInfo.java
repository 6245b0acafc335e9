/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

/** Filled in by {@link FaceEngine#getVersion(VersionInfo)}. */
public class VersionInfo {
    private String version = "";

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
