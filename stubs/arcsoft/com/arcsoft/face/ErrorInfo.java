/*
 * Stand-in for the ArcSoft ArcFace engine (com.arcsoft.face), which is not served here. Its activation is a licence
 * check against ArcSoft, so this engine always refuses it: activation, initialisation, detection and feature calls
 * return error codes and find no face. Only the members the app (and its face helpers) call.
 */
package com.arcsoft.face;

/** Result codes of the engine calls. */
public final class ErrorInfo {
    /** Success. The stand-in's activation and initialisation never return it. */
    public static final int MOK = 0;
    /** A bad argument (null data, empty list, ...). */
    public static final int MERR_INVALID_PARAM = 2;
    /** The engine was asked for work before a successful init. */
    public static final int MERR_BAD_STATE = 5;
    /** "Already activated" (the app tests the literal 90114). The stand-in never returns it. */
    public static final int MERR_ASF_ALREADY_ACTIVATED = 90114;
    /** The licence check refused the activation (always, here). */
    public static final int MERR_ASF_ACTIVATION_REFUSED = 90115;
    /** The engine is not activated, so it cannot be initialised or used. */
    public static final int MERR_ASF_NOT_ACTIVATED = 90116;

    private ErrorInfo() {
    }
}
