/*
 * Handles the server reply to an order request. On success it sets the fragment's order state to 4
 * and redraws the fragment. On failure it runs the base failure handling, then passes the server
 * message to the fragment's cancellation handler.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class OrderAcceptSubscriber(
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
        fragment.order.state = 4
        fragment.refreshUI()
    }

    override fun onFailure(code: Int, message: String) {
        super.onFailure(code, message)
        fragment.handleOrderCanceled(message)
    }
}
