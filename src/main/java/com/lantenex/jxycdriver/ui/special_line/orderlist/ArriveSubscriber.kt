/*
 * Reacts to a successful reply without reading its body by changing the fragment's shared order
 * object. showToast returns the showError flag given at construction, and onError only defers to
 * RespSubscriber.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity

/**
 * 成功后将订单状态设为 7，通知订单详情页并刷新
 */
class ArriveSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val tripFragment: SLTripFragment
) : RespSubscriber<JsonObject>(helper) {

    override fun showToast(): Boolean = showError

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // Set before the activity is notified, so onOrderArrived already sees state 7.
        tripFragment.order.state = 7
        // activity is null once the fragment is detached; refreshUI still runs.
        tripFragment.activity?.let {
            if (it is SLOrderDetailActivity) {
                it.onOrderArrived()
            }
        }
        tripFragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
