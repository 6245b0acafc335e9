/*
 * Shows the driver's income records as a pull-to-refresh, load-more list of twenty per page,
 * posting driverId, the current page and the size to driver/wallet/incomeList. Each reply goes to
 * an IncomeDetailCallback that receives this activity. The activity gives that callback the page
 * number, the raw record list and finishRefresh, so it can fill the list and end the refresh. page
 * is set to 1 on refresh and raised by one on load-more, each time before the request is sent.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.reflect.TypeToken
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Record
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.IncomeRecordAdapter
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_refresh_list.*

/**
 * 收入明细（driver/wallet/incomeList，分页）：列表头显示累计收入
 */
class IncomeDetailActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    // Read from MMKV on first use. It is null if no userId was saved.
    private val driverId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val records = ArrayList<Record>()
    private val adapter = IncomeRecordAdapter(records)
    // The 1-based page number, sent as "current".
    private var page = 1
    // Inflated with mSwipeRefreshLayout as parent only for its layout params, and not attached. It
    // is lazy and reads a synthetic view, so it must first be used after setContentView, as
    // onCreate does.
    val headerView: View by lazy { layoutInflater.inflate(R.layout.header_income_detail, mSwipeRefreshLayout, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("收入明细")
        adapter.setHeaderView(headerView)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(adapter)
        showDialog()
        loadData()
    }

    private fun loadData() {
        ApiEndpoints.apiService.post("driver/wallet/incomeList",
                mapOf("driverId" to driverId, "current" to page.toString(), "size" to "20").toRequestBody())
                .applySchedulers().subscribe(IncomeDetailCallback(true, this, this, this))
    }

    fun getPageIndex() = page

    /** IncomeDetailCallback 按页清空、追加的记录 */
    @Suppress("UNCHECKED_CAST")
    fun getListAdapter() = records as ArrayList<Any?>

    // The cast in getListAdapter returns this same records list. Edits made through it appear only
    // after this notify, which also hides the refresh indicator.
    fun finishRefresh() {
        adapter.notifyDataSetChanged()
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onRefresh() {
        page = 1
        loadData()
    }

    override fun onLoadMore() {
        page++
        loadData()
    }
}

/**
 * Gson type token that keeps ArrayList<Record> through a subclass, because the generic type is
 * otherwise erased at runtime.
 */
class ItemListTypeToken : TypeToken<ArrayList<Record>>()
