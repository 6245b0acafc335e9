/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

/** The result of a feature comparison (0..1). */
public class FaceSimilar {
    private float score;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
