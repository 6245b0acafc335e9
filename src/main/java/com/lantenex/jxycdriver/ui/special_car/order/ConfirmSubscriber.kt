/*
 * Applies a successful confirm reply to a TripFragment's order by setting state 7, telling the
 * host activity when it is an SPOrderDetailActivity, then redrawing. A failed reply goes through
 * the base error path and then the fragment's cancel handler.
 */
package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity

class ConfirmSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber<JsonObject>(reqHelper) {
    override fun onSuccess(response: JsonObject?, msg: String?) {
        fragment.order.state = 7
        val activity = fragment.activity
        // Other host activities skip the notification, but the UI still refreshes.
        if (activity is SPOrderDetailActivity) {
            activity.onOrderConfirmed()
        }
        fragment.refreshUI()
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        fragment.onOrderCanceled(errorMessage)
    }

}
