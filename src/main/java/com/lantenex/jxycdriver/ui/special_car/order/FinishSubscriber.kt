/*
 * Ends a trip on a successful finish reply: the order moves to state 8, tracking stops, and an
 * SPOrderDetailActivity host is told the order finished. Unlike the arrive, depart, pickup and
 * confirm subscribers, success here does not call refreshUI. Failure goes through the base class,
 * then the fragment's cancel handler.
 */
package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity

class FinishSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber<JsonObject>(reqHelper) {
    override fun onSuccess(response: JsonObject?, msg: String?) {
        fragment.order.state = 8
        fragment.stopTrack()
        val activity = fragment.activity
        if (activity is SPOrderDetailActivity) {
            activity.onOrderFinished()
        }
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        fragment.onOrderCanceled(errorMessage)
    }

}
