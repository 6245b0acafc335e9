/*
 * Shows a paged list of the driver's taxi orders in a pull-to-refresh list. Requests go out in
 * pages of 20 for the stored userId, and the shared page counter decides whether results replace
 * or extend the orders list. Tapping a row fetches that order's details and opens one of two
 * detail screens by state. Returning from either screen with request code 1 reloads from page 1,
 * and a confirm dialog can delete an order and drop it from the list.
 */
package com.lantenex.jxycdriver.ui.taxi

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.taxi.adapter.TCOrderAdapter
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_order_list.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TCOrderListActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Backing list handed to the adapter. It is changed in place and then notifyDataSetChanged is
     * called, so the adapter and this list must stay the same instance.
     */
    private val orders = ArrayList<Order>()
    private val orderAdapter by lazy {
        TCOrderAdapter(orders)
    }

    /**
     * Read from MMKV once, on first use, and sent as driverId with every list request.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val moduleId by lazy {
        MMKV.defaultMMKV().decodeString("userModule")
    }

    /**
     * One-based page number, sent as "current". onRefresh resets it to 1 and onLoadMore raises it
     * before the request.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)

        setTitle("订单")

        ViewCompat.setElevation(titleLayout, dip(5).toFloat())


        mSwipeRefreshLayout.run {
            this.setLayoutManager(LinearLayoutManager(this@TCOrderListActivity))
            this.setOnRefreshListener(this@TCOrderListActivity)
            this.setAdapter(orderAdapter)
        }

        // The click index points straight into orders, which matches the rows because the adapter
        // shows this same list.
        orderAdapter.setOnItemClickListener { view: View?, i: Int ->
            var order = orders[i]
            getOrderDetail(order)
        }

        showDialog()
        loadOrders()
    }

    private fun loadOrders() {
        // For example, the second load-more after a refresh sends current "3", the driverId and
        // size "20".
        val observable = ApiEndpoints.apiService.post("tc/driver/getOrderList", mapOf("current" to "${page}", "driverId" to userId, "size" to "20").toRequestBody())
        CommonUtils.applySchedulers(observable).subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
            override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                // Page 1 replaces the whole list, while any later page is appended to what is
                // already shown.
                if (page == 1) {
                    orders.clear()
                }
                if (resp != null && resp.isNotEmpty()) {
                    orders.addAll(resp)
                } else {
                    // An empty first page keeps page at 1 and shows one message. For an empty
                    // later page, say page 3, page drops back to 2, so the next load-more asks for
                    // 3 again.
                    if (page == 1) {
                        mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
                    } else {
                        page--
                        mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }
                }
                orderAdapter.notifyDataSetChanged()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // A failed later page steps the counter back, so the next load-more asks for it again.
                if (page > 1) page--
            }
        })
    }

    /**
     * Shows a non-cancellable dialog and fetches the full order by its id. The result then picks
     * the detail screen, and both are opened with request code 1 so onActivityResult can refresh
     * the list.
     */
    private fun getOrderDetail(item: Order, type: Int = 0) {
        showDialog(canCancel = false)
        val observable = ApiEndpoints.apiService.post("tc/driver/getOrderInfo", mapOf("orderId" to item.id.orEmpty()).toRequestBody())
        CommonUtils.applySchedulers(observable).subscribe(object : RespSubscriber<Order>(this) {
            override fun onSuccess(resp: Order?, msg: String?) {

                if (resp != null) {
                    // These states open the finished-order page with the fetched order
                    if (resp.state == 8 || resp.state == 9 || resp.state == 21 || resp.state == 22 || resp.state == 20 || resp.state == 15) {
                        startActivityForResult<TCOrderFinishedDetailActivity>(1, "data" to resp)
                    } else {
                        startActivityForResult<TCOrderDetailActivity>(1, "data" to resp)
                    }
                }
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Any result from a request-code-1 screen triggers a reload from page 1, whatever the result
     * code, so edits made there show up.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            onRefresh()
        }
    }


    /**
     * Only a confirm choice equal to 1 goes on to the delete request; any other choice leaves the
     * order untouched.
     */
    private fun showDeleteDialog(item: Order) {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        dialog.setConfirmCallback { which, data ->
            if (which == 1) {
                deleteOrder(item)
            }
        }

        dialog.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(item: Order) {
        // A null orderId is sent as an empty string, not skipped.
        val orderId = item.orderId.orEmpty()
        showDialog(canCancel = false)
        val observable =
            ApiEndpoints.apiService.post("driver/home/deleteParentOrder", mapOf("parentOrderId" to orderId).toRequestBody())
        CommonUtils.applySchedulers(observable)
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@TCOrderListActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    // On success the item is removed from the local list by equality and no reload
                    // follows, so the current page number is left unchanged.
                    orders.remove(item)
                    orderAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Hides the pull-to-refresh spinner whenever the base class reports that a request has
     * finished.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }

    /**
     * Resets to the first page so that loadOrders clears the list before adding the fresh results.
     */
    override fun onRefresh() {
        page = 1
        loadOrders()
    }

    override fun onLoadMore() {
        // The page is advanced before the request; onSuccess rolls it back when that page comes
        // back empty, onError when the request fails.
        page++
        loadOrders()
    }

}
