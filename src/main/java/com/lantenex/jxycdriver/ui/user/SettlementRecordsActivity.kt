/*
 * Lists the driver's settlement records from driver/wallet/settlementList, twenty per page, with
 * pull to refresh and load more. page decides which page each request asks for: refresh sets it to
 * 1, and load more adds 1 before requesting. The reply handler clears the list on page 1 and
 * appends on later pages. When a page comes back empty, it shows a footer text.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.SettlementRecord
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.SettlementRecordAdapter
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_refresh_list.*

/**
 * 结算记录（提现申请，driver/wallet/settlementList，分页）
 */
class SettlementRecordsActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private val driverId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val records = ArrayList<SettlementRecord>()
    private val adapter = SettlementRecordAdapter(records)
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("结算记录")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(adapter)
        showDialog()
        loadData()
    }

    private fun loadData() {
        ApiEndpoints.apiService.post("driver/wallet/settlementList",
                mapOf("driverId" to driverId, "current" to page.toString(), "size" to "20").toRequestBody())
                .applySchedulers().subscribe(object : RespSubscriber<ArrayList<SettlementRecord>>(this) {
                    override fun onSuccess(resp: ArrayList<SettlementRecord>?, msg: String?) {
                        // Page 1 replaces the list; later pages add to it.
                        if (page == 1) records.clear()
                        // A null or empty reply leaves records unchanged. For example, an empty
                        // page 1 shows "暂无记录" and an empty page 3 shows "没有更多了".
                        if (resp != null && resp.isNotEmpty()) records.addAll(resp)
                        else mSwipeRefreshLayout.setLoadMoreText(if (page == 1) "暂无记录" else "没有更多了")
                        adapter.notifyDataSetChanged()
                    }
                })
    }

    override fun onRefresh() {
        page = 1
        loadData()
    }

    override fun onLoadMore() {
        page++
        loadData()
    }

    // Runs after the base handling and hides the pull-to-refresh indicator once a request ends.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
