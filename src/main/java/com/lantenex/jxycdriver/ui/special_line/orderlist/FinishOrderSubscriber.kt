package com.lantenex.jxycdriver.ui.special_line.orderlist

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity

/**
 * 成功后将订单状态设为 8，并通知订单详情页
 */
class FinishOrderSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val tripFragment: SLTripFragment
) : RespSubscriber<JsonObject>(helper) {

    override fun showToast(): Boolean = showError

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        tripFragment.order.state = 8
        // activity is null once the fragment is detached, and then nothing is notified. Unlike
        // states 4 to 7, setting state 8 is not followed by refreshUI.
        tripFragment.activity?.let {
            if (it is SLOrderDetailActivity) {
                it.onOrderFinished()
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
