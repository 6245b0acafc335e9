/*
 * Wraps one special-car order as a single-order trip and hands it to TripFragment, which runs the
 * trip on the map. The public methods retitle the page, mark the trip started, finish, or pass a
 * new trip to the fragment. Wherever both exist, the fragment's current order is preferred over
 * the launch order.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_car.order.TripFragment
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 专车订单详情：地图上的行程（TripFragment）；等待服务、去接乘客、等候乘客时可取消订单。extras "data" 订单
 */
class SPOrderDetailActivity : BaseTitleActivity() {
    private val order by lazy { intent.getSerializableExtra("data") as Order }
    /**
     * Built once from the launch order. updateOrder does not replace it; it only passes its trip
     * to the fragment.
     */
    private val trip by lazy { TripOrder(order.orderId).also { it.orderList?.add(order) } }
    private val tripFragment get() = supportFragmentManager.findFragmentByTag("trip") as TripFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_order_detail)
        title = order.stateStr()
        tv_right.text = "取消订单"
        tv_right.setOnClickListener {
            // Cancels the fragment's current order when the fragment is attached, otherwise the
            // launch order.
            startActivityForResult<SPCancelOrderActivity>(2, "id" to (tripFragment?.order ?: order).orderId)
        }
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, TripFragment.instance(trip), "trip").commit()
    }

    /**
     * 行程开始：同一行程中已接到的乘客一起出发
     */
    fun onOrderConfirmed() {
        // Only orders in state 6 move to 7; e.g. states 5 and 6 become 5 and 7.
        trip.orderList?.forEach { if (it.state == 6) it.state = 7 }
    }

    /**
     * 行程结束：打开结束的订单详情
     */
    fun onOrderFinished() {
        startActivity<SPOrderFinishedDetailActivity>("data" to order)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * 行程页面刷新完：标题为当前订单的状态，出发接乘客前可取消订单
     */
    fun setRefreshing(refreshing: Boolean) {
        // The refreshing flag is not read; the title and the cancel button always follow the
        // current order.
        val current = tripFragment?.order ?: order
        title = current.stateStr()
        if (current.state in 3..5) tv_right.visible() else tv_right.gone()
    }

    /**
     * type 为 1 时行程已结束，关闭页面；否则换上新的行程
     */
    fun updateOrder(order: TripOrder, type: Int) {
        if (type == 1) {
            setResult(Activity.RESULT_OK)
            finish()
        } else tripFragment?.onParentOrderChanged(order)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 取消订单成功后关闭
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
