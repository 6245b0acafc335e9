/*
 * Lists the trip's passenger orders in state 7 with BatchPassengersAdapter so the driver can tick
 * several. submit then posts the parent trip id and the ticked order ids to the batch-complete
 * endpoint. On success the screen returns RESULT_OK with the updated trip under "data", or the
 * original trip when the response body is null.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.special_line.adapters.BatchPassengersAdapter
import com.lantenex.jxycdriver.ui.special_line.net.SLApi
import kotlinx.android.synthetic.main.sl_activity_passengers.*
import org.jetbrains.anko.toast

/**
 * 批量送达：勾选行程（"data"）中已到达的乘客一起送达，返回 RESULT_OK 和送达后的行程 "data"
 */
class BatchArrivedActivity : TitleActivity() {
    private val trip by lazy { intent.getSerializableExtra("data") as TripOrder }
    /** 行程中（状态 7）的乘客订单 */
    private val orders by lazy { ArrayList(trip.orderList.orEmpty().filter { it.state == 7 }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_passengers)
        setTitle("批量送达")
        rv_passenger.layoutManager = LinearLayoutManager(this)
        // The adapter gets the same list object that submit later filters, so submit reads
        // isSelected from exactly these orders.
        rv_passenger.adapter = BatchPassengersAdapter(orders)
        tv_submit.visible()
        tv_submit.setOnClickListener { submit() }
    }

    private fun submit() {
        // Ids are joined by commas, so ticked orders a and b give "a,b"; a ticked order with a
        // null id adds an empty piece.
        val ids = orders.filter { it.isSelected }.joinToString(",") { it.id ?: "" }
        // Nothing ticked gives an empty string, so a prompt is shown and no request is made.
        if (ids.isEmpty()) {
            toast("请选择已送达的乘客")
            return
        }
        showDialog(canCancel = false)
        ApiEndpoints.apiService.request(SLApi.COMPLETE_TRAVEL_BATCH, mapOf("parentOrderId" to (trip.id ?: ""), "orderIds" to ids).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<TripOrder>(this) {
                    override fun onSuccess(resp: TripOrder?, msg: String?) {
                        // Falls back to the trip this screen was opened with when the response
                        // body is null.
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", resp ?: trip))
                        finish()
                    }
                })
    }
}
