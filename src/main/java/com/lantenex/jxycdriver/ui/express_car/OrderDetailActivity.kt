/*
 * Keeps the latest copy of one express order and redraws the page and the trip fragment from it.
 * Pushes and refresh() both funnel into onOrderChanged. That method ignores other orders and hands
 * off to the finished page once the state reaches 8. Every closing path sets RESULT_OK before
 * finish.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.response
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.express_car.trip.TripFragment
import kotlinx.android.synthetic.main.activity_ec_order_detail.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 快车订单详情（行程中）：extras "data" 订单。地图和每一步在 TripFragment，每步之后 refresh() 重新拉取订单；
 * 订单结束（8 及以后）转到已完成订单详情
 */
class OrderDetailActivity : BaseTitleActivity() {
    /**
     * Replaced in onCreate by the "data" extra; a missing extra makes that cast throw.
     */
    private var order = Order()

    /**
     * Looked up by tag on each use, so it is null until the transaction in onCreate commits.
     */
    private val tripFragment get() = supportFragmentManager.findFragmentByTag("trip") as TripFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ec_order_detail)
        order = intent.getSerializableExtra("data") as Order
        tv_right.text = "取消订单"
        // Request code 2 is matched in onActivityResult.
        tv_right.setOnClickListener { startActivityForResult<CancelOrderActivity>(2, "id" to order.orderId) }
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, TripFragment.newInstance(tripOf(order)), "trip").commit()
        showOrder()
    }

    /** 快车行程只有这一个订单 */
    private fun tripOf(order: Order) = TripOrder(order.orderId).apply { orderList?.add(order) }

    private fun showOrder() {
        title = order.stateStr()
        // 出发前、去接和等候乘客时可以取消
        if (order.state in 3..5) tv_right.visible() else tv_right.gone()
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
    }

    fun refresh() {
        // The user cannot dismiss this dialog; setRefreshing(false) dismisses it.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("ec/driver/getOrderInfo", mapOf("orderId" to order.id.orEmpty()).toRequestBody())
                .response<Order>(this) { _, data -> data?.let { onOrderChanged(it) } }
    }

    /**
     * 订单有变化（重新拉取或推送 12），别的订单不管
     */
    fun onOrderChanged(order: Order) {
        if (order != this.order) return
        this.order = order
        // this.order is updated before the hand-off, so the finished page gets the newest copy.
        // For example, state 8 leaves for that page, state 7 redraws here, and a null state counts
        // as 0.
        if ((order.state ?: 0) >= 8) return onOrderCompleted()
        showOrder()
        tripFragment?.onOrderChanged(order)
        tripFragment?.onTripOrder(tripOf(order))
    }

    /**
     * 推送 11：乘客取消了订单（orderId 为乘客行程的 id）
     */
    fun onOrderCanceled(orderId: String) {
        // A match only triggers a refetch; the new state decides what the page shows.
        if (orderId == order.orderId) refresh()
    }

    fun setRefreshing(refreshing: Boolean) {
        // Only the false case does any work: it closes the dialog opened by refresh().
        if (!refreshing) dismissDialog()
    }

    /**
     * type 1 行程结束，关闭本页；其他为行程有变化
     */
    fun onOrderResult(trip: TripOrder, type: Int) {
        if (type == 1) {
            setResult(Activity.RESULT_OK)
            finish()
        } else tripFragment?.onTripOrder(trip)
    }

    /** 已送达（OrderDeliverSubscriber）：重新拉取订单 */
    fun onOrderDelivered() = refresh()

    fun onOrderCompleted() {
        startActivity<OrderFinishedDetailActivity>("data" to order)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 订单已取消
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
