/*
 * On a successful pickup reply the TripFragment's order goes to state 6 and the view is redrawn.
 * On failure the base class handles the error, after which the fragment treats the message as a
 * cancellation.
 */
package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class PickupSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber<JsonObject>(reqHelper) {
    override fun onSuccess(response: JsonObject?, msg: String?) {
        // The state is set before refreshUI so the redraw sees it.
        fragment.order.state = 6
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
