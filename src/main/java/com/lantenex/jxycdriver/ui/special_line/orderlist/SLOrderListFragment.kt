/*
 * Shows a driver's line orders as a paged list, loaded 20 at a time, with the page counter kept on
 * the fragment. Taps and adapter actions first fetch the order's details, then open a passenger,
 * detail or finished-detail screen. Delete asks for confirmation in a dialog before it sends its
 * request. Each request passes its response to a nested callback that holds the fragment, changes
 * its shared orders list and page, and then notifies the adapter.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.special_line.ApplySubsidyActivity
import com.lantenex.jxycdriver.ui.special_line.PassengersActivity
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity
import com.lantenex.jxycdriver.ui.special_line.SLOrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.special_line.adapters.SLOrderAdapter
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 特殊 线路 订单列表
 *
 */
class SLOrderListFragment : RecyclerFragment() {

    /**
     * The adapter shares this list by reference, so the callbacks edit it in place and then call
     * notifyDataSetChanged.
     */
    private val orders = arrayListOf<TripOrder>()

    private val orderAdapter: SLOrderAdapter by lazy {
        SLOrderAdapter(orders)
    }

    /**
     * Read from MMKV's default store once, on first use, and sent as driverId with every list
     * request; a later change to the stored value is not picked up.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * One-based page number; while it is 1, the next list response replaces the list instead of
     * appending to it.
     */
    private var page = 1

    /**
     * Setup waits until the fragment is first visible, so the first load happens only then.
     * Passenger taps and item taps both go through the detail request, with type 1 for passengers
     * and 0 for the detail screens.
     */
    override fun onFirstVisibleToUser() {
        orderAdapter.action = object : SLOrderAdapter.Action {
            override fun delete(t: TripOrder) {
                showDeleteDialog(t)
            }

            override fun goPassenger(t: TripOrder) {
                getOrderDetail(t, 1)
            }

            override fun goSubsidy(t: TripOrder) {
                startActivity<ApplySubsidyActivity>("data" to t)
            }
        }
        orderAdapter.setOnItemClickListener { view, position ->
            val tripOrder = orders[position]
            getOrderDetail(tripOrder, 0)
        }
        showDialog()
        getData()
    }

    override fun setAdapter(): SLOrderAdapter = orderAdapter

    override fun loadMore() {
        super.loadMore()
        // Page is incremented before the request, and the list callback rolls it back if that page
        // comes back empty or fails.
        page++
        getData()
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        // Resetting to 1 makes the list callback clear the old orders before it adds the new
        // batch.
        page = 1
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This matches the request code the detail callback passes when it opens either detail
            // screen, so returning from one reloads the list from the first page.
            Activity.RESULT_FIRST_USER -> pullDownRefresh()
        }
    }

    private fun getData() {
        val params = mapOf(
            "current" to "$page",
            "driverId" to userId,
            "size" to "20"
        ).toRequestBody()
        // The callback reads page when the response arrives, not when the request was sent.
        ApiEndpoints.apiService.request("jxycdriver/home/getOrderList", params).defaultScheduler().subscribe(OrderListCallback(true, this, this, this))
    }

    private fun getOrderDetail(order: TripOrder, type: Int) {
        showDialog(canCancel = false)
        // A missing id is sent as an empty string; the request is not skipped.
        val params = mapOf(
            "parentOrderId" to (order.id ?: "")
        ).toRequestBody()
        ApiEndpoints.apiService.request("jxycdriver/home/getOrderInfo", params).defaultScheduler().subscribe(OrderDetailCallback(true, this, this, this, type, order))

    }

    private fun showDeleteDialog(order: TripOrder) {
        val dialog = ConfirmDialog().apply {
            withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        }
        // Only dialog position 1 deletes; any other position leaves the order alone.
        dialog.setDialogListener { position, _ ->
            if (position == 1)
                deleteOrder(order)
        }
        dialog.show(childFragmentManager, "del")
    }

    private fun deleteOrder(order: TripOrder) {
        val parentOrderId = order.id ?: ""
        showDialog(canCancel = false)
        val params = mapOf(
            "parentOrderId" to parentOrderId
        ).toRequestBody()
        ApiEndpoints.apiService.request("driver/home/deleteParentOrder", params).defaultScheduler().subscribe(DeleteOrderCallback(true, this, this, this, order))
    }

    class DeleteOrderCallback(private val showError: Boolean, private val helper: RequestHelper, view: RequestHelper, private val fragment: SLOrderListFragment, private val order: TripOrder) : RespSubscriber<JsonObject>(view) {
        override fun onSuccess(t: JsonObject?, message: String?) {
            Toast.makeText(fragment.requireActivity(), "删除成功", Toast.LENGTH_SHORT).show()
            // Removes the same TripOrder instance that came from the list, so the row disappears
            // without a reload.
            fragment.orders.remove(order)
            fragment.orderAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class OrderListCallback(private val showError: Boolean, private val helper: RequestHelper, view: RequestHelper, private val fragment: SLOrderListFragment) : RespSubscriber<ArrayList<TripOrder>>(view) {

        override fun onSuccess(data: ArrayList<TripOrder>?, message: String?) {
            // After a refresh the page is 1, so the old rows are cleared and the new batch
            // replaces them; on page 3 the batch is appended.
            if (fragment.page == 1) {
                fragment.orders.clear()
            }
            if (data.isNullOrEmpty()) {
                if (fragment.page == 1) {
                    fragment.mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
                } else {
                    // If load-more raised the page from 2 to 3 and the reply is empty, this sets
                    // it back to 2, so the next scroll asks for page 3 again.
                    fragment.page--
                    fragment.mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                }
            } else {
                fragment.orders.addAll(data)
            }
            fragment.orderAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // A failed later page steps the counter back, so the next load-more asks for it again.
            if (fragment.page > 1) fragment.page--
        }
    }

    class OrderDetailCallback(private val showError: Boolean, private val helper: RequestHelper, view: RequestHelper, private val fragment: SLOrderListFragment, private val type: Int, private val order: TripOrder) : RespSubscriber<TripOrder>(view) {

        override fun onSuccess(data: TripOrder?, message: String?) {
            // A null body opens no screen and leaves the list unchanged.
            if (null != data) {
                if (type == 1) {
                    fragment.startActivity<PassengersActivity>("data" to data)
                } else {
                    // States 2 and 20 open the finished-detail screen with the list's own order,
                    // given the fetched sub-orders; every other state opens the detail screen with
                    // the freshly fetched order.
                    if (data.parentOrderState == 2 || data.parentOrderState == 20) {
                        order.orderList = data.orderList
                        fragment.startActivityForResult<SLOrderFinishedDetailActivity>(Activity.RESULT_FIRST_USER, "data" to order)
                    } else {
                        fragment.startActivityForResult<SLOrderDetailActivity>(Activity.RESULT_FIRST_USER, "data" to data)
                    }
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

}
