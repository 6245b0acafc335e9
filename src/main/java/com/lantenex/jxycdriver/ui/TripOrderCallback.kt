/*
 * Opens SLOrderDetailActivity for a fetched trip order, started for a result with request code 1
 * and the order passed as the "data" extra; a null response opens nothing.
 */
package com.lantenex.jxycdriver.ui

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Callback for trip order navigation
 */
class TripOrderCallback(
    private val showError: Boolean,
    private val loadingHelper: RequestHelper,
    baseHelper: RequestHelper,
    private val activity: MainActivity
) : RespSubscriber<TripOrder>(baseHelper) {

    override fun onSuccess(resp: TripOrder?, message: String?) {
        resp?.let {
            AnkoInternals.internalStartActivityForResult(activity, SLOrderDetailActivity::class.java, 1, arrayOf("data" to it))
        }
    }

    /**
     * Uses the constructor's showError flag as the base subscriber's toast setting.
     */
    override fun showToast(): Boolean = showError

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
