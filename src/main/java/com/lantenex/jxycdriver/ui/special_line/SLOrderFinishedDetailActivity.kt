/*
 * Displays a finished or cancelled special-line trip passed as "data" and lists all its passenger
 * orders read-only. Nothing is fetched, so the screen shows exactly what the caller passed.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.special_line.adapters.BatchPassengersAdapter
import kotlinx.android.synthetic.main.sl_activity_order_finished_detail.*

/**
 * 已完成（或已取消）的行程（"data"）：线路、状态、完成时间、金额和乘客订单
 */
class SLOrderFinishedDetailActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_order_finished_detail)
        setTitle("订单详情")
        val trip = intent.getSerializableExtra("data") as TripOrder
        // Every "市辖区" is removed from the joined text, so a city value ending in it shows without
        // it.
        tv_route_name.text = "服务线路：${trip.depCity}-${trip.destCity}".replace("市辖区", "")
        tv_state.text = trip.getStateStr()
        // A null finishTime shows only the label.
        tv_time.text = "完成时间：${trip.finishTime.orEmpty()}"
        tv_price.text = "${CommonUtils.formatNumber(trip.money)}元"
        rv_passenger.layoutManager = LinearLayoutManager(this)
        // A null orderList shows an empty list.
        rv_passenger.adapter = BatchPassengersAdapter(trip.orderList ?: arrayListOf(), 1)
    }
}
