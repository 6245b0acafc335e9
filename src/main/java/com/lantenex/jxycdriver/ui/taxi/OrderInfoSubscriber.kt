/*
 * Wraps the refreshed taxi Order in a TripOrder keyed by its orderId, adding the order to that
 * trip's orderList when the list exists, and passes it to TCOrderDetailActivity.onTripChanged with
 * 0. A null body does nothing, and showToast returns showError.
 */
package com.lantenex.jxycdriver.ui.taxi

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * 订单的最新信息：详情页按它重新显示行程
 */
class OrderInfoSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val activity: TCOrderDetailActivity
) : RespSubscriber<Order>(helper) {

    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.let { activity.onTripChanged(TripOrder(it.orderId).apply { orderList?.add(it) }, 0) }
    }

    override fun showToast() = showError
}
