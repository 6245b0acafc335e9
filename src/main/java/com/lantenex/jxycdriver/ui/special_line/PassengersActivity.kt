/*
 * Shows every passenger order of the TripOrder passed as "data" through BatchPassengersAdapter
 * with the extra argument 1. Unlike batch arrival it does not filter by state and offers no
 * submit; a null orderList shows an empty list.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.special_line.adapters.BatchPassengersAdapter
import kotlinx.android.synthetic.main.sl_activity_passengers.*

/**
 * 查看乘客：行程（"data"）的乘客订单
 */
class PassengersActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_passengers)
        setTitle("乘客信息")
        val trip = intent.getSerializableExtra("data") as TripOrder
        rv_passenger.layoutManager = LinearLayoutManager(this)
        rv_passenger.adapter = BatchPassengersAdapter(trip.orderList ?: arrayListOf(), 1)
    }
}
