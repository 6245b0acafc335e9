/*
 * Shows a paged list of deduction records for the stored driver, with an optional date range
 * filter, pull-to-refresh and load-more. The page number, the two date bounds and the records list
 * are shared state. The filter dialog and onRefresh reset to page 1, and onLoadMore advances it.
 * Each of these paths ends in loadData, whose success handler replaces or extends the list that
 * the adapter displays.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.Record
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.DeductMoneyAdapter
import com.lantenex.jxycdriver.ui.user.dialogs.DateFilterDialog
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_refresh_list.*

class DeductMoneyDetailActivity : BaseTitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private val driverId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    // The adapter holds this same list, so changes made here appear once notifyDataSetChanged is
    // called.
    private val records = ArrayList<Record>()
    private val deductMoneyAdapter by lazy { DeductMoneyAdapter(records) }
    // One-based page index, sent as the "current" parameter.
    private var page = 1
    // An empty string means no bound, and the parameter is then left out of the request.
    private var beginTime = ""
    private var endTime = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("扣款明细")
        tv_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.date_grey, 0)
        tv_right.setOnClickListener {
            DateFilterDialog().run {
                this.setDialogListener { _, s ->
                    s?.let {
                        // The dialog returns "begin,end", and a side set to "不限" becomes empty, so
                        // for "不限,不限" neither date is sent.
                        val list = s.split(",")
                        beginTime = list[0]
                        endTime = list[1]
                        if (beginTime == "不限")
                            beginTime = ""
                        if (endTime == "不限")
                            endTime = ""
                        showDialog()
                        onRefresh()
                    }
                }
                show(supportFragmentManager, "sttd")
            }
        }
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(deductMoneyAdapter)
        showDialog()
        loadData()
    }

    private fun loadData() {
        // Each request asks for 20 records of the given page.
        val map = mutableMapOf("driverId" to driverId, "current" to page.toString(), "size" to "20")
        if (beginTime != "")
            map["beginTime"] = beginTime
        if (endTime != "")
            map["endTime"] = endTime
        ApiEndpoints.apiService.post("driver/wallet/penaltyList", map.toRequestBody())
                .applySchedulers().subscribe(object : RespSubscriber<ArrayList<Record>>(this) {
                    override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
                        // Only page 1 clears the list, so refreshes replace it and later pages
                        // append to it.
                        if (page == 1)
                            records.clear()
                        if (resp != null && resp.isNotEmpty()) {
                            records.addAll(resp)
                        } else if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无明细")
                        } else
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                        deductMoneyAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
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

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the swipe refresh indicator once a request finishes.
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
