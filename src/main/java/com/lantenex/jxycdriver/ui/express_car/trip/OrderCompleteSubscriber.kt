/*
 * Handles the server reply that moves the order to state 8. On success it stops tracking and, if
 * the fragment is hosted by an OrderDetailActivity, tells that activity the order completed.
 * Failures go through the base handling, then the fragment's cancellation handler.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import cn.kt.baselib.net.RequestHelper

class OrderCompleteSubscriber(
    private val showError: Boolean,
    requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TripFragment,
    fragment2: TripFragment
) : ResponseSubscriber<JsonObject>(helper) {

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onSuccess(data: JsonObject?, message: String?) {
        fragment.order.state = 8
        fragment.stopTrack()
        // activity is null when the fragment is detached, so the is check also skips that case.
        val fragmentActivity = fragment.activity
        if (fragmentActivity is OrderDetailActivity) {
            fragmentActivity.onOrderCompleted()
        }
    }

    override fun onFailure(code: Int, message: String) {
        super.onFailure(code, message)
        fragment.handleOrderCanceled(message)
    }
}
