/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which is not served here. It answers from the host's
 * permission state (ContextCompat.checkSelfPermission) and shows no UI: a permission that is not granted already
 * counts as refused. Only the member the app calls.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits one value when subscribed: true only when every one of the permissions is granted, then completes.
     * The state is read at subscription time.
     */
    public Observable<Boolean> request(final String... permissions) {
        // An empty permission list emits true here; the real library throws
        // IllegalArgumentException for it.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
