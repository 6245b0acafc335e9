/*
 * Loads a finished taxi order by id and shows its state, time, addresses and amount. When opened
 * with type 1 and the fetched order is still in state 7, it first posts complete-the-travel. It
 * then sets RESULT_OK and shows the order that call returns instead.
 */
package com.lantenex.jxycdriver.ui.taxi

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.utils.formatNumber
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.response
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.taxi.api.TCApi
import kotlinx.android.synthetic.main.activity_tc_order_finished_detail.*

/**
 * 出租车订单详情（已结束的订单）：extras "data" 订单或 "id" 订单id；"type" 为 1 时从行程中进入，
 * 行程还未完成（7）时先完成行程（completeTheTravel），完成后返回 RESULT_OK
 */
class TCOrderFinishedDetailActivity : BaseTitleActivity() {
    // "id" wins over the Order in "data"; with neither, the id is empty.
    private val orderId by lazy { intent.getStringExtra("id") ?: (intent.getSerializableExtra("data") as Order?)?.id.orEmpty() }
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tc_order_finished_detail)
        title = "订单详情"
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post(TCApi.GET_ORDER_INFO, mapOf("orderId" to orderId).toRequestBody())
                .response<Order>(this) { _, data ->
                    data?.let { if (type == 1 && it.state == 7) completeTheTravel() else showOrder(it) }
                }
    }

    private fun completeTheTravel() {
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post(TCApi.COMPLETE_THE_TRAVEL, mapOf("orderId" to orderId).toRequestBody())
                .response<Order>(this) { _, data ->
                    setResult(Activity.RESULT_OK)
                    data?.let { showOrder(it) }
                }
    }

    private fun showOrder(order: Order) {
        tv_state.text = order.stateStr()
        tv_time.text = order.parseTime()
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // Same rule as the special-car detail: states 15, 20, 21 and 22 show the cancel fee,
        // others the order money.
        tv_money.text = if (order.state in setOf(15, 20, 21, 22)) "取消费用${order.cancelMoney.formatNumber()}元" else "${order.money.formatNumber()}元"
    }
}
