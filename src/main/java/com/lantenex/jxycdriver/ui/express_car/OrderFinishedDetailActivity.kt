/*
 * Read-only summary of an ended express order. States 8 and 9 show the fare and an apply button;
 * any other state shows the cancellation fee instead.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.os.Bundle
import android.view.View
import cn.kt.baselib.utils.formatNumber
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_order_finished_detail.*
import org.jetbrains.anko.startActivity

/**
 * 快车已结束订单详情：extras "data" 订单；行程完成（8、9）的订单可申请空补
 */
class OrderFinishedDetailActivity : BaseTitleActivity() {
    /**
     * Lazy, so the intent is read on first use in onCreate; a missing extra throws there.
     */
    private val order by lazy { intent.getSerializableExtra("data") as Order }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finished_detail)
        title = "订单详情"
        val done = order.state == 8 || order.state == 9
        tv_state.text = order.stateStr()
        tv_money.text = if (done) "${order.money.formatNumber()}元" else "取消费用${order.cancelMoney.formatNumber()}元"
        tv_time.text = order.parseTime()
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        tv_apply.visibility = if (done) View.VISIBLE else View.GONE
        // ApplySubsidyActivity receives a trip holding only this order's id, not the order itself.
        tv_apply.setOnClickListener { startActivity<ApplySubsidyActivity>("data" to TripOrder(order.orderId)) }
    }
}
