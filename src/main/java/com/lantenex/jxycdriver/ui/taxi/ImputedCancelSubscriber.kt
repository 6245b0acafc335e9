/*
 * Handles the cancel-fee response for a taxi order. It reads cancelMoney from the JSON and shows a
 * ConfirmDialog naming the amount. Only when the callback reports which == 1 does it start
 * TCCancelOrderActivity for orderId with request code 1 from the detail activity. showToast
 * returns the showError flag passed in.
 */
package com.lantenex.jxycdriver.ui.taxi

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.util.optDouble
import cn.kt.baselib.utils.formatNumber
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 取消费用：提示将扣除的费用，确定后进入取消原因页面（请求码 1，取消成功后详情页转到订单详情）
 */
class ImputedCancelSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val activity: TCOrderDetailActivity,
    private val orderId: String
) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A null body gives 0.0, so the dialog still asks, naming a zero fee.
        val money = resp?.optDouble("cancelMoney") ?: 0.0
        val dialog = ConfirmDialog().withArguments("msg" to "取消订单将扣除${money.formatNumber()}元，确定取消吗？")
        // Any other which value starts nothing.
        dialog.setConfirmCallback { which, _ ->
            if (which == 1) activity.startActivityForResult<TCCancelOrderActivity>(1, "id" to orderId)
        }
        dialog.show(activity.supportFragmentManager, "cancel")
    }

    override fun showToast() = showError
}
