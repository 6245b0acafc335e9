/*
 * Shows the driver's orders as a paged list that loads 20 at a time from the server.
 * Pull-to-refresh restarts at page 1 and load-more asks for the next page. The page counter is
 * shared state: onRefresh and onLoadMore set it before loadOrders sends it, and OrderListCallback
 * rolls it back when a later page comes back empty or fails. Tapping a row fetches that order's
 * full detail and opens one of two detail screens, chosen by its state, with request code 1.
 * Returning from either screen with that code triggers a refresh, so the list shows changes made
 * there.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.net.HttpManager
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.special_car.adapters.OrderAdapter
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 专车订单列表
 */
class SPOrderListActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * One-based page number sent as "current"; it should always name the last page that actually
     * loaded, which is why the callbacks step it back on empty or failed later pages.
     */
    private var page = 1

    /**
     * The same list instance the adapter displays; callbacks change it in place and then notify
     * the adapter.
     */
    private val orders = arrayListOf<Order>()

    /**
     * Lazy, so the adapter is built over the already-created orders list and shares it rather than
     * holding a copy.
     */
    private val orderAdapter by lazy { OrderAdapter(orders) }

    /**
     * Read from MMKV under the key "userId" and sent as driverId with every list request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val moduleId by lazy { MMKV.defaultMMKV().decodeString("userModule") }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")
        // dip converts 5 density-independent pixels to a pixel count for the elevation.
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLayoutManager(LinearLayoutManager(this))
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setAdapter(orderAdapter)
        // The position indexes orders directly, which works because the adapter renders that same
        // list.
        orderAdapter.setOnItemClickListener { _, position ->
            val order = orders[position]
            getOrderDetail(order)
        }
        showDialog()
        // The first page is requested immediately with page still at its initial 1.
        loadOrders()
    }

    private fun loadOrders() {
        // All values are strings; size is fixed at 20, so each load-more asks for the next 20
        // orders.
        val body = hashMapOf(
                "current" to page.toString(),
                "driverId" to userId,
                "size" to "20"
        ).toRequestBody()

        // The activity is passed as both request helpers and as the owner whose list and page the
        // callback updates; true lets errors be shown.
        HttpManager.apiService.post("sp/driver/getOrderList", body).defaultScheduler().subscribe(
                OrderListCallback(true, this, this, this)
        )
    }

    private fun getOrderDetail(order: Order, type: Int = 0) {
        showDialog(canCancel = false)
        val body = mapOf(
                "orderId" to (order.id ?: "")
        ).toRequestBody()

        HttpManager.apiService.post("sp/driver/getOrderInfo", body).defaultScheduler().subscribe(
                OrderDetailCallback(true, this, this, this, order)
        )
    }

    private class OrderListCallback(private val showError: Boolean,
                                    private val helper: RequestHelper,
                                    requestHelper: RequestHelper,
                                    private val activity: SPOrderListActivity) : RespSubscriber<ArrayList<Order>>(requestHelper) {

        /**
         * Page 1 replaces the list and later pages append. For example, if page 3 comes back
         * empty, page drops to 2 and the footer says there is no more, so the next load-more asks
         * for 3 again.
         */
        override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
            if (activity.page == 1) {
                activity.orders.clear()
            }
            if (resp.isNullOrEmpty()) {
                if (activity.page == 1) {
                    // An empty first page leaves the already-cleared list empty and shows the
                    // no-orders text instead.
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("还没有服务过订单")
                } else {
                    activity.page--
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("没有更多了")
                }
            } else {
                activity.orders.addAll(resp)
            }
            // Always runs, even on an empty response, so a cleared first page is reflected on
            // screen.
            activity.orderAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // A failed later page steps the counter back, so the next load-more asks for it again.
            if (activity.page > 1) activity.page--
        }
    }

    private class OrderDetailCallback(private val showError: Boolean,
                                      private val helper: RequestHelper,
                                      requestHelper: RequestHelper,
                                      private val activity: SPOrderListActivity,
                                      private val order: Order) : RespSubscriber<Order>(requestHelper) {

        /**
         * A null detail opens nothing; the row stays as it was.
         */
        override fun onSuccess(resp: Order?, msg: String?) {
            if (resp != null) {
                // These states open the finished-detail screen, every other state the live one;
                // both get the freshly fetched detail.
                if (resp.state in setOf(8, 9, 21, 22, 20)) {
                    // Request code 1 is the one onActivityResult reacts to, so closing either
                    // detail screen reloads the list.
                    activity.startActivityForResult<SPOrderFinishedDetailActivity>(1, "data" to resp)
                } else {
                    activity.startActivityForResult<SPOrderDetailActivity>(1, "data" to resp)
                }
            }
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

    }

    /**
     * Only request code 1 is checked, not the result code, so the list refreshes however the
     * detail screen was closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            onRefresh()
        }
    }

    private fun showDeleteDialog(order: Order) {
        val deleteDialog = ConfirmDialog()
        deleteDialog.withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        deleteDialog.setConfirmCallback { p, _ ->
            if (p == 1) {
                requestDeleteOrder(order)
            }
        }
        deleteDialog.show(supportFragmentManager, "del")
    }

    private fun requestDeleteOrder(order: Order) {
        val body = mapOf(
                "parentOrderId" to (order.orderId ?: "")
        ).toRequestBody()

        showDialog(canCancel = false)

        HttpManager.apiService.post("driver/home/deleteParentOrder", body).defaultScheduler().subscribe(
                OrderDeleteCallback(true, this, this, this, order)
        )
    }

    /**
     * Runs after each request finishes, including detail fetches, and stops the pull-to-refresh
     * spinner whatever the outcome.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setRefreshing(false)
    }

    private class OrderDeleteCallback(private val showError: Boolean,
                                      private val helper: RequestHelper,
                                      requestHelper: RequestHelper,
                                      private val activity: SPOrderListActivity,
                                      private val order: Order) : RespSubscriber<JsonObject>(requestHelper) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
            activity.orders.remove(order)
            activity.orderAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

    }

    /**
     * Resetting to 1 makes OrderListCallback clear the list before adding the fresh first page.
     */
    override fun onRefresh() {
        this.page = 1
        loadOrders()
    }

    override fun onLoadMore() {
        // The counter is advanced before the request goes out, so the callback has to undo this
        // step if the page is empty or fails.
        this.page++
        loadOrders()
    }

}
