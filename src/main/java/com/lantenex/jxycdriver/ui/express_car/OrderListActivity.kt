/*
 * Shows the signed-in driver's order list in a swipe-refresh recycler, loading pages of 20 from
 * the server into mOrders, which the adapter renders. The page field is state shared by onRefresh,
 * onLoadMore and getData's callbacks: the first two set it before a request, and the callbacks may
 * step it back. Tapping a row fetches that order's full record, then opens a detail screen chosen
 * by its state. Returning from that screen with request code 1 reloads from page 1, and
 * onRequestFinish stops the refresh indicator after requests.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.express_car.adapters.OrderAdapter2
import com.lantenex.jxycdriver.ui.special_line.PassengersActivity
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_order_list.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class OrderListActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener{

    /**
     * The adapter is built on this same list instance, so every change here must be followed by
     * notifyDataSetChanged to keep rows and click positions in step.
     */
    private val mOrders = ArrayList<Order>()


    private val orderAdapter by lazy {
        OrderAdapter2(mOrders)
    }
    /**
     * Read from the default MMKV store on first use, which is the first getData call.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val moduleId by lazy { MMKV.defaultMMKV().decodeString("userModule") }
    /**
     * One-based page number sent as "current"; only onRefresh resets it to 1.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")

        ViewCompat.setElevation(titleLayout, dip(5).toFloat())

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(orderAdapter)
        // The position indexes mOrders directly, which holds only while list and adapter stay in
        // sync.
        orderAdapter.setOnItemClickListener { _, position ->
            val order = mOrders[position]
            getOrderDetail(order)
        }
        showDialog()
        // The first load asks for page 1, since page starts at 1.
        this.getData()
    }

    private fun getData(){
        // Example: after two load-mores the body carries current 3, the driver id and size 20.
        val mService = ApiEndpoints.apiService.request("ec/driver/getOrderList", HashMap<String, String>().apply {
            this["current"] = "$page"
            this["driverId"] = userId
            this["size"] = "20"
        }.toRequestBody())
        CommonUtils.applySchedulers(mService).subscribe(object : RespSubscriber<ArrayList<Order>>(this){
            override fun onSuccess(resp: ArrayList<Order>?,msg: String?) {
                // Clearing only for page 1 makes a refresh replace the list while later pages
                // append to it.
                if (page == 1){
                    this@OrderListActivity.mOrders.clear()
                }
                // A null or empty reply on page 1 shows the empty-list text; on a later page it
                // steps page back, so a load-more that moved page to 3 and got nothing leaves it
                // at 2, and the next load-more asks for 3 again.
                if (resp!=null&&resp.isNotEmpty()) {
                    this@OrderListActivity.mOrders.addAll(resp)
                } else {
                    if (page == 1) {
                        mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
                    } else {
                        page--
                        mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }
                }
                this@OrderListActivity.orderAdapter.notifyDataSetChanged()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // A failed later page steps the counter back, so the next load-more asks for it again.
                if (page > 1) page--
            }

            override fun showToast(): Boolean {
                return true
            }
        })
    }


    /**
     * With type 1 the order opens PassengersActivity whatever its state; the row click uses the
     * default 0.
     */
    private fun getOrderDetail(order: Order, type: Int = 0) {
        showDialog(canCancel = false)
        val mService = ApiEndpoints.apiService.request("ec/driver/getOrderInfo", HashMap<String, String>().apply {
            // A null id is sent as an empty string.
            this["orderId"] = order.id ?: ""
        }.toRequestBody())
        CommonUtils.applySchedulers(mService).subscribe(object : RespSubscriber<Order>(this){
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onSuccess(resp: Order?, msg: String?) {
                // A null reply opens nothing.
                resp?.let {order ->
                    if (type == 1) {
                        startActivity<PassengersActivity>("data" to order)
                    } else {
                        // These states open the finished-order detail
                        if (order.state == 8 || order.state == 9 || order.state == 21 || order.state == 22 || order.state == 20) {
                            // Either detail screen opens only when the stored module is "2";
                            // otherwise the tap has no visible result beyond the request.
                            if (moduleId == "2") {
                                // Request code 1 is what onActivityResult checks to reload the
                                // list.
                                startActivityForResult<OrderFinishedDetailActivity>(1, "data" to order)
                            }
                        } else {
                            if (moduleId == "2") {
                                startActivityForResult<OrderDetailActivity>(1, "data" to order)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The reload runs whatever resultCode the detail screen returned.
        if (requestCode==1){
            onRefresh()
        }
    }

    private fun showDeleteDialog(order: Order) {
        val dialog = ConfirmDialog().apply {
            withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        }
        // Only which == 1 leads to deletion; any other value just closes the dialog.
        dialog.setConfirmCallback{which,_->
            if (which==1){
                deleteOrder(order)
            }
        }
        dialog.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(order: Order) {
        val mService = ApiEndpoints.apiService.request("driver/home/deleteParentOrder", HashMap<String, String>().apply {
            // Deletion is keyed by orderId, a different field from the id used to fetch details.
            this["parentOrderId"] = order.orderId ?: ""
        }.toRequestBody())
        showDialog(canCancel = false)
        CommonUtils.applySchedulers(mService).subscribe(object : RespSubscriber<JsonObject>(this){
            override fun onSuccess(resp: JsonObject?,msg: String?) {
                Toast.makeText(this@OrderListActivity,"删除成功",Toast.LENGTH_SHORT).show()
                // The row is dropped locally without reloading, and page is left unchanged.
                mOrders.remove(order)
                this@OrderListActivity.orderAdapter.notifyDataSetChanged()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }

            override fun showToast(): Boolean {
                return true
            }
        })
    }


    override fun onRequestFinish() {
        super.onRequestFinish()
        // Runs when a request ends, so the pull-to-refresh spinner stops for both refresh and
        // load-more.
        mSwipeRefreshLayout.isRefreshing = false
    }
    override fun onRefresh() {
        // Resetting before getData makes onSuccess clear the list before adding the new first
        // page.
        page =1
        getData()
    }

    /**
     * The counter is advanced before the request, and onSuccess undoes this when the page comes
     * back empty, onError when the request fails.
     */
    override fun onLoadMore() {
        page++
        getData()
    }


}
