/*
 * RxJava subscriber tied to a RequestHelper view through a SoftReference, so a pending request
 * doesn't keep the view strongly reachable. It registers itself with the view on construction and
 * reports the request finished on each value or error. Every access first checks that the view is
 * still alive.
 */
package com.lantenex.jxycdriver.endpoints;

import android.content.Context;

import cn.kt.baselib.net.RequestHelper;

import com.lantenex.jxycdriver.callback.ExtsKt;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.SoftReference;

public class ViewSubscriber<T> extends DisposableSubscriber<T> {

    protected SoftReference<RequestHelper> viewRef;


    public ViewSubscriber(RequestHelper view) {

        this.viewRef = new SoftReference<>(view);
        if (isViewAlive()) {
            viewRef.get().onBindHelper(this);
        }
    }

    protected boolean isViewAlive() {

        return viewRef != null && viewRef.get() != null;
    }

    @Override
    public void onNext(T response) {

        if (isViewAlive()) {
            viewRef.get().onRequestFinish();
        }
    }

    @Override
    public void onError(Throwable e) {

        e.printStackTrace();
        if (isViewAlive()) {

            if(viewRef.get() instanceof Context){
                ExtsKt.writeException((Context)viewRef.get(),e);
            }

            viewRef.get().onRequestFinish();


        }
    }

    @Override
    public void onComplete() {
    }
}
