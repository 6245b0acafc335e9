/*
 * Reacts to a successful reply without reading its body by updating the fragment's shared state;
 * showToast returns the constructor flag.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * 成功后记录当前时间，将订单状态设为 5 并刷新
 */
class TimestampedStateSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val tripFragment: SLTripFragment
) :
    RespSubscriber<JsonObject>(helper) {

    override fun showToast(): Boolean = showError

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // Epoch milliseconds at the moment the reply is handled, stored before the state change
        // and the redraw.
        tripFragment.waitingTime = System.currentTimeMillis()
        tripFragment.order.state = 5
        tripFragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
