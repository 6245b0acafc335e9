/*
 * Parses each push where it arrives and replays it on the main thread, because handling touches
 * activities. Each order page is the last matching entry of MApplication.activities. Each page
 * decides for itself whether the push concerns its order.
 */
package com.lantenex.jxycdriver.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import cn.velviren.netty.MessageListener
import com.google.gson.Gson
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxycdriver.ui.special_car.dialog.SPNewOrderDialog
import com.lantenex.jxycdriver.ui.special_car.order.TripFragment
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity
import com.lantenex.jxycdriver.ui.taxi.TCOrderDetailActivity
import com.lantenex.jxycdriver.ui.taxi.dialog.NewTCOrderDialog
import com.lantenex.jxycdriver.ui.taxi.trip.TCTripFragment
import com.lantenex.jxycdriver.ui.user.dialogs.NewOrderDialog
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/**
 * 推送消息：{"code": "...", "data": "<json>"}，在主线程处理。10 新订单：按司机类型打开新订单对话框；
 * 11 乘客取消订单、12 订单变化：交给打开着的出租车、快车、专车订单页面；打开着的专线行程页面重新获取行程
 */
object PushMessageListener : MessageListener {
    private val handler = Handler(Looper.getMainLooper())

    override fun onMessage(message: String) {
        // A message that is not a JSON object throws here, before anything is posted; missing keys
        // read as empty strings.
        val json = JSONObject(message)
        val code = json.optString("code")
        val data = json.optString("data")
        handler.post { handle(code, data) }
    }

    private fun handle(code: String, data: String) {
        val app = MApplication.instance
        // Looked up on every push, so pages opened or closed since the last push are seen.
        val taxiOrder = app.activities.lastOrNull { it is TCOrderDetailActivity } as TCOrderDetailActivity?
        val expressOrder = app.activities.lastOrNull { it is OrderDetailActivity } as OrderDetailActivity?
        val spTrip = (app.activities.lastOrNull { it is SPOrderDetailActivity } as SPOrderDetailActivity?)
                ?.supportFragmentManager?.findFragmentByTag("trip") as TripFragment?
        when (code) {
            "10" -> {
                // "userModule" is written by MainActivity from the driver detail. The special line
                // ("1") or an unset module gets no dialog, and handle returns at once.
                val dialog = when (MMKV.defaultMMKV().decodeString("userModule")) {
                    "2" -> NewOrderDialog::class.java
                    "3" -> NewTCOrderDialog::class.java
                    "4" -> SPNewOrderDialog::class.java
                    else -> return
                }
                // The application context has no task, so FLAG_ACTIVITY_NEW_TASK is required to
                // start the dialog activity from it.
                app.startActivity(Intent(app, dialog)
                        .putExtra("data", Gson().fromJson(data, PushOrder::class.java))
                        .putExtra("type", 0)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // 订单的 orderId 是乘客行程（父订单）的 id
            "11" -> JSONObject(data).optString("parentOrderId").let {
                // The taxi and express pages compare the id themselves; the special-car trip is
                // checked here against its order's orderId.
                taxiOrder?.onOrderCanceled(it)
                expressOrder?.onOrderCanceled(it)
                spTrip?.takeIf { trip -> trip.order.orderId == it }?.onOrderCanceled("订单已取消")
            }
            "12" -> Gson().fromJson(data, Order::class.java).let { order ->
                (taxiOrder?.supportFragmentManager?.findFragmentByTag("trip") as TCTripFragment?)
                        ?.takeIf { it.order == order }?.refresh(order)
                // Pages are matched with Order's equals; the express page repeats that check in
                // onOrderChanged.
                expressOrder?.onOrderChanged(order)
                spTrip?.takeIf { it.order == order }?.refresh(order)
            }
        }
        // Runs for every 11 or 12, whichever order it names.
        if (code == "11" || code == "12") {
            (app.activities.lastOrNull { it is SLOrderDetailActivity } as SLOrderDetailActivity?)?.loadTrip()
        }
    }
}
