/*
 * Handles the server reply that moves the order to state 5. On success it records the current time
 * in the fragment's lastUploadTime before setting the state and redrawing. Failures run the base
 * handling and then the fragment's cancellation handler.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class OrderStartSubscriber(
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
        fragment.lastUploadTime = System.currentTimeMillis()
        fragment.order.state = 5
        fragment.refreshUI()
    }

    override fun onFailure(code: Int, message: String) {
        super.onFailure(code, message)
        fragment.handleOrderCanceled(message)
    }
}
