/*
 * Reacts to the server reply for the trip in a TripFragment. On success it stamps a wait start
 * time, sets order state 5 and redraws. On failure the base class reports the error, then the
 * fragment's cancel handler gets the message.
 */
package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class ArriveSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber<JsonObject>(reqHelper) {
    override fun onSuccess(response: JsonObject?, msg: String?) {
        // Wall-clock milliseconds, stored on the fragment before the state change.
        fragment.waitingTime = System.currentTimeMillis()
        fragment.order.state = 5
        // The refresh runs only after state 5 is set, so it draws the new state.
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
