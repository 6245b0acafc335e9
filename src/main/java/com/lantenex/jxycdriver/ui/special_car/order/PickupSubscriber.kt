package com.lantenex.jxycdriver.ui.special_car.order

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class PickupSubscriber(private val showError: Boolean,
                   val finalReqHelper: RequestHelper,
                   reqHelper: RequestHelper,
                   private val fragment: TripFragment,
                   finalFragment: TripFragment)
    : ResponseSubscriber(reqHelper) {
    override fun onSuccess(response: Any?, msg: String?) {
        val result = response as JsonObject?
        fragment.setWaitingTime(System.currentTimeMillis())
        fragment.getOrder().state = 5
        fragment.callRefreshUI()
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        // Any failure, after the base class handles it, is treated as a cancelled order with the
        // server's message.
        fragment.onOrderCanceled(errorMessage)
    }
}
