/*
 * Stores the face tracking id and the face detection orientation priority in a private shared
 * preferences file, and reads them back. With a null context, saves do nothing and reads return 0
 * or ASF_OP_270_ONLY.
 */
package com.lantenex.jxycdriver.callback;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;

public class FacePrefs {
    private final static String PREFS_NAME = "ArcFaceDemo";
    private final static String KEY_TRACK_ID = "trackID";
    private final static String KEY_FT_ORIENT = "ftOrient";

    public static void saveTrackId(Context context, int trackId) {
        if (context == null) {
            return;
        }
        // apply persists asynchronously, so getTrackId sees the new value at once but it may not
        // be on disk yet.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_TRACK_ID, trackId).apply();
    }

    public static int getTrackId(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_TRACK_ID, 0);
    }

    public static void saveFtOrient(Context context, DetectFaceOrientPriority ftOrient) {
        if (context == null) {
            return;
        }
        // ftOrient must be non-null because its constant name is what gets stored.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_FT_ORIENT, ftOrient.name()).apply();
    }

    public static DetectFaceOrientPriority getFtOrient(Context context) {
        if (context == null) {
            return DetectFaceOrientPriority.ASF_OP_270_ONLY;
        }
        // valueOf throws IllegalArgumentException if the stored string names no constant of the
        // enum.
        return DetectFaceOrientPriority.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_FT_ORIENT, DetectFaceOrientPriority.ASF_OP_270_ONLY.name()));
    }
}
