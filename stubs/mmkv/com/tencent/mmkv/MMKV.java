/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv). The real library needs its Android native library, which cannot
 * load on this host, so this keeps the members the app calls over Android's SharedPreferences (persisted).
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static SharedPreferences preferences;
    private static MMKV instance;

    private MMKV() {
    }

    public static String initialize(Context context) {
        // Values go to the app's private SharedPreferences file "mmkv", each written at once with
        // commit. MMKV's own memory-mapped files are not used, and the returned directory is not
        // created here, as the real initialize does.
        preferences = context.getApplicationContext().getSharedPreferences("mmkv", Context.MODE_PRIVATE);
        instance = new MMKV();
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        if (instance == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return instance;
    }

    public String decodeString(String key) {
        return preferences.getString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    public void removeValueForKey(String key) {
        preferences.edit().remove(key).commit();
    }
}
