package com.lantenex.jxycdriver.ui.special_line.orderlist

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * 成功后将订单状态设为 4 并刷新
 */
class PendingStateSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val tripFragment: SLTripFragment
) :
    RespSubscriber<JsonObject>(helper) {

    override fun showToast(): Boolean = showError

    /**
     * The response body is never read; any success moves the state to 4 before refreshUI runs.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        tripFragment.order.state = 4
        tripFragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
