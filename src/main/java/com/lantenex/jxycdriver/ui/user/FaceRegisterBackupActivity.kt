/*
 * Holds two face-registration helpers: an RxJava mapper that turns each incoming string into the
 * best match FaceServer finds for a fixed face feature, and a response subscriber that opens the
 * finish-registration screen when the request succeeds.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import cn.kt.baselib.net.RequestHelper
import com.arcsoft.face.FaceFeature
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.faceserver.CompareResult
import com.lantenex.jxycdriver.faceserver.FaceServer
import com.lantenex.jxycdriver.net.RespSubscriber
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.jetbrains.anko.startActivityForResult

class FaceRegisterBackupActivity : Activity() {

    /**
     * Fits an RxJava flatMap step; the lookup uses only the feature given at construction, so
     * every emitted string triggers the same match.
     */
    internal class FaceCompareMapper constructor(private val feature: FaceFeature) : Function<String, Flowable<CompareResult>> {

        override fun apply(s: String): Flowable<CompareResult> {
            return matchFeature(s)
        }

        private fun matchFeature(s: String): Flowable<CompareResult> {
            val compareResult = FaceServer.getInstance().findBestMatch(feature)
            // A null match becomes an error signal, so the chain ends in onError instead of
            // emitting null, which RxJava does not allow.
            return if (compareResult == null) Flowable.error(Exception("")) else Flowable.just(compareResult)
        }
    }

    class RegisterSubscriber(private val activity: Activity, helper: RequestHelper,
                             private val showError: Boolean) : RespSubscriber<JsonObject>(helper) {
        /**
         * Lets the caller choose whether the base subscriber shows its toast.
         */
        override fun showToast(): Boolean {
            return showError
        }

        override fun onSuccess(model: JsonObject?, message: String?) {
            // Request code 2 lets the starting activity recognise this screen's result in
            // onActivityResult.
            activity.startActivityForResult<FinishRegisterActivity>(2)
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            super.onError(errorCode, errorMsg)
        }
    }

}
