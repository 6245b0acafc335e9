/*
 * Robolectric's application: it gives the app a native-library folder before MApplication starts.
 */
package com.lantenex.jxycdriver

import com.lantenex.jxycdriver.application.MApplication

/**
 * The app under the Robolectric host. A phone always gives an app a native-library folder, which Fresco's
 * SoLoader reads in MApplication.onCreate; Robolectric leaves it null, so the test set-up gives it one.
 */
class TestApplication : MApplication() {
    override fun onCreate() {
        // The cache folder is used, and it must be set before super.onCreate() reads it.
        applicationInfo.nativeLibraryDir = cacheDir.absolutePath
        super.onCreate()
    }
}
