/*
 * Shows contribution score records in a paged pull-to-refresh list. Setup runs once, on first
 * visibility. After that, refresh resets page to 1 and load-more advances it. Both call getData,
 * which fills the shared records list and then notifies the adapter. page is the only paging state
 * and is rolled back when a later page comes back empty.
 */
package com.lantenex.jxycdriver.ui.contribution

import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.ContributionRecord
import com.lantenex.jxycdriver.ui.contribution.adapter.ContributionAdapter
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_contribution_list.*

/**
 * 贡献分记录
 */
class ContributionListFragment :BaseFragment(),SwipeRefreshRecyclerLayout.OnRefreshListener{
    // The adapter holds this same list, so it is changed in place and never replaced.
    private val records = ArrayList<ContributionRecord>()
    private val adapter by lazy { ContributionAdapter(records) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    var page = 1

    override fun contentViewId(): Int {
        return R.layout.fragment_contribution_list
    }

    override fun onFirstVisibleToUser() {
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(requireContext())
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.adapter = adapter
        getData()
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    private fun getData() {
        val rawReportOrders = arrayListOf(
            ContributionRecord(
                "乘客标签好评",
                "2018-11-28 15:38",
                0.25f
            ),
            ContributionRecord(
                "被投诉存在分心驾驶、通过路口不减速或其他不安全驾驶行为",
                "2018-11-28 15:38",
                -3f
            ),
            ContributionRecord(
                "无正当理由取消订单",
                "2018-11-28 15:38",
                -3f
            )
        )

        // The first page replaces the list; later pages append to it.
        if (page == 1) records.clear()

        if (rawReportOrders.isNotEmpty()) {
            records.addAll(rawReportOrders)
        } else {
            // An empty first page shows the no-records text. An empty later page undoes the
            // increment, so if page 3 is empty, page returns to 2 and the next load-more asks for
            // 3 again.
            if (page == 1) mSwipeRefreshLayout.setLoadMoreText("还没有记录")
            else {
                page--
                mSwipeRefreshLayout.setLoadMoreText("没有更多了")
            }
        }

        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
