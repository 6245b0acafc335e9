/*
 * Handles the server reply that moves the order to state 7. On success it notifies a hosting
 * OrderDetailActivity, if there is one, and then redraws the fragment. Failures run the base
 * handling, then the fragment's cancellation handler with the server message.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity

class OrderDeliverSubscriber(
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
        fragment.order.state = 7
        // A null activity fails the is check, so then only the redraw runs.
        val fragmentActivity = fragment.activity
        if (fragmentActivity is OrderDetailActivity) {
            fragmentActivity.onOrderDelivered()
        }
        fragment.refreshUI()
    }

    override fun onFailure(code: Int, message: String) {
        super.onFailure(code, message)
        fragment.handleOrderCanceled(message)
    }
}
