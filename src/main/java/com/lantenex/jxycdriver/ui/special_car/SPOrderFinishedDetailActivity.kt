/*
 * Shows a finished special-car order. onCreate reads the Order passed as "data" and posts its id
 * to the order-info endpoint behind a non-cancelable loading dialog. FinishedOrderDetailSubscriber
 * receives the response. In the companion, bindOrder stores an order into the activity and refresh
 * writes that stored order into the views. bindOrder must therefore run before refresh, or the
 * views show the empty default order.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.os.Bundle
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatNumber
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_car.net.SPApi
import kotlinx.android.synthetic.main.activity_sp_order_finished_detail.*

/**
 * 专车订单详情（已结束的订单）：extras "data" 订单，取其最新信息显示
 */
class SPOrderFinishedDetailActivity : BaseTitleActivity() {
    // Starts as an empty Order until bindOrder replaces it; refresh reads whatever is held here.
    private var order = Order()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_order_finished_detail)
        title = "订单详情"
        showDialog(canCancel = false)
        // With no "data" extra, or an order whose id is null, the request is still sent with an
        // empty orderId.
        val id = (intent.getSerializableExtra("data") as Order?)?.id ?: ""
        ApiEndpoints.apiService.post(SPApi.GET_ORDER_INFO, mapOf("orderId" to id).toRequestBody())
                .applySchedulers()
                .subscribe(FinishedOrderDetailSubscriber(true, this, this, this))
    }

    companion object {
        @JvmStatic
        fun bindOrder(activity: SPOrderFinishedDetailActivity, order: Order) {
            activity.order = order
        }

        @JvmStatic
        fun refresh(activity: SPOrderFinishedDetailActivity) = with(activity) {
            tv_state.text = order.stateStr()
            tv_time.text = order.parseTime()
            tv_start_address.text = order.depAddress
            tv_end_address.text = order.destAddress
            // For states 15, 20, 21 or 22 the line shows "取消费用", the formatted cancelMoney and
            // "元"; every other state shows the formatted order money and "元".
            tv_money.text = if (order.state in setOf(15, 20, 21, 22)) "取消费用${order.cancelMoney.formatNumber()}元" else "${order.money.formatNumber()}元"
        }
    }
}
