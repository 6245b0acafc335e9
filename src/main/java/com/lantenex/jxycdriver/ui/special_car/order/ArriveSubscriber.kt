package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class ArriveSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber(reqHelper) {
    override fun onSuccess(response: Any?, msg: String?) {
        val result = response as JsonObject?
        fragment.getOrder().state = 6
        // The refresh runs only after state 6 is set, so it draws the new state.
        fragment.callRefreshUI()
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        // A failed request is treated as a cancelled order, passing the server's message.
        fragment.onOrderCanceled(errorMessage)
    }

}
