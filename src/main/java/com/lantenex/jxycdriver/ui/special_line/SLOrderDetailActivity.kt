/*
 * Runs an in-progress special-line trip. showTrip keeps the undelivered orders in orders and
 * mirrors them as Passenger avatars in passengers, with exactly one marked selected at index
 * current. It also pushes the current order and the trip into the SLTripFragment tagged "trip".
 * loadTrip re-fetches the trip by parentOrderId and calls showTrip again; onOrderArrived,
 * onOrderFinished, onBatchArrived and setLoading are the public entry points that reload, redraw
 * or toggle loading. The cancel button opens CancelOrderActivity with request code 2. When no
 * undelivered order remains, the screen finishes with RESULT_OK.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.Passenger
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_line.adapters.OrderPassengerAdapter
import com.lantenex.jxycdriver.ui.special_line.net.SLApi
import com.lantenex.jxycdriver.ui.special_line.orderlist.SLTripFragment
import kotlinx.android.synthetic.main.sl_activity_order_detail.*
import org.jetbrains.anko.startActivityForResult

/**
 * 专线行程详情：上方是未送达的乘客（点选切换当前乘客），下方是行程地图 SLTripFragment；右上角取消订单。
 * 乘客都已送达或取消时行程结束，返回 RESULT_OK
 */
class SLOrderDetailActivity : BaseTitleActivity() {
    /**
     * Set by every showTrip; loadTrip posts it, so a reload always asks for the trip shown last.
     */
    private var parentOrderId: String? = null
    /** 未送达（状态小于 8）的乘客订单，与头像一一对应 */
    private val orders = ArrayList<Order>()
    private val passengers = ArrayList<Passenger>()
    /**
     * The adapter is bound to the passengers list itself, so showTrip refills that list in place
     * and notifies instead of replacing it.
     */
    private val passengerAdapter = OrderPassengerAdapter(passengers)
    /**
     * Index shared by orders and passengers; showTrip keeps it at 0 or above.
     */
    private var current = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_order_detail)
        setTitle("行程详情")
        tv_right.text = "取消订单"
        tv_right.setOnClickListener {
            // Sends the current order's orderId, or null when orders is empty.
            startActivityForResult<CancelOrderActivity>(2, "id" to orders.getOrNull(current)?.orderId)
        }
        rv_passenger.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_passenger.adapter = passengerAdapter
        // Because orders and passengers share indices, the tapped position maps straight to its
        // order, which becomes current after the reload.
        passengerAdapter.setOnItemClickListener { _, position -> loadTrip(orders[position].id) }
        val trip = intent.getSerializableExtra("data") as TripOrder
        showTrip(trip, null)
        // showTrip has already called finish when the trip has no undelivered orders, so the
        // fragment is only added otherwise.
        if (!isFinishing) {
            setLoading(true)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_container, SLTripFragment.instance(trip), "trip")
                    .commit()
        }
    }

    /**
     * 显示行程：当前乘客为 id 为 orderId 的乘客，没有时为第一个（行程地图也从第一个未送达的开始）
     */
    private fun showTrip(trip: TripOrder, orderId: String?) {
        parentOrderId = trip.id
        orders.clear()
        // Orders with state below 8 are kept and a null state counts as 0; states 7, 8, 6 leave
        // the first and last.
        trip.orderList?.filterTo(orders) { (it.state ?: 0) < 8 }
        if (orders.isEmpty()) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        // indexOfFirst gives -1 when orderId is null or not found, which coerceAtLeast turns into
        // 0, the first order.
        current = orders.indexOfFirst { it.id == orderId }.coerceAtLeast(0)
        passengers.clear()
        // Exactly the avatar at current is marked selected; the rest are cleared on every redraw.
        orders.mapIndexedTo(passengers) { i, o -> Passenger(o.avatar, o.nickName).apply { isSelected = i == current } }
        passengerAdapter.notifyDataSetChanged()
        // The current order goes first, since each redraw writes it into the trip's list.
        (supportFragmentManager.findFragmentByTag("trip") as SLTripFragment?)?.apply {
            // Runs only once the fragment exists; the first showTrip from onCreate happens before
            // it is added, and the fragment then gets the trip through instance().
            refresh(orders[current])
            onParentOrderChanged(trip)
        }
    }

    /**
     * 重新获取行程（行程变化、乘客取消订单等），保持当前乘客
     */
    fun loadTrip(orderId: String? = orders.getOrNull(current)?.id) {
        // Called with no argument, the default keeps the order that was current before the reload;
        // if that order is gone afterwards, showTrip falls back to the first.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.request(SLApi.GET_ORDER_INFO, mapOf("parentOrderId" to (parentOrderId ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<TripOrder>(this) {
                    override fun onSuccess(resp: TripOrder?, msg: String?) {
                        // A null body leaves the screen unchanged.
                        resp?.let { showTrip(it, orderId) }
                    }
                })
    }

    /**
     * onCreate turns loading on just before adding the trip fragment.
     */
    fun setLoading(loading: Boolean) {
        if (loading) showDialog() else dismissDialog()
    }

    /** 开始行程后（乘客都变为行程中） */
    fun onOrderArrived() = loadTrip()

    /** 送达当前乘客后 */
    fun onOrderFinished() = loadTrip()

    /** 批量送达后：order 为送达后的行程 */
    fun onBatchArrived(order: TripOrder, type: Int) = showTrip(order, orders.getOrNull(current)?.id)

    /**
     * A successful cancel reloads the trip, which ends the screen if that was the last undelivered
     * order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2: 取消订单
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) loadTrip()
    }
}
