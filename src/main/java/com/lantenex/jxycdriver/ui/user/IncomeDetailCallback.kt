/*
 * Handles a paged income-list JSON response for IncomeDetailActivity, reading the activity's page
 * index on each step. On success it shows the "sumMoney" total in the header, parses the "list"
 * array into rows with Gson, and fills the activity's adapter. At page 1 it replaces the rows; on
 * later pages it appends them. onSuccess ends by calling finishRefresh.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.JsonUtils
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.net.RespSubscriber

class IncomeDetailCallback(private val showError: Boolean, private val ownerHelper: RequestHelper,
                           helper: RequestHelper,
                           private val activity: IncomeDetailActivity) : RespSubscriber<JsonObject>(helper) {


    override fun showToast(): Boolean {
        return showError
    }

    override fun onSuccess(payload: JsonObject?, msg: String?) {
        if(payload != null){
            val totalIncome = JsonUtils.getDouble(payload, "sumMoney")
            // The header total is rewritten only for page 1, so loading later pages leaves the
            // shown sum as it is.
            if (activity.getPageIndex() == 1) {
                val headerView = activity.headerView
                val income = headerView.findViewById<TextView>(R.id.tv_content)
                income.text = "¥" + CommonUtils.formatMoney(totalIncome)
            }
            val array = JsonUtils.getJsonArray(payload, "list")
            // ItemListTypeToken supplies the generic list type, and Gson builds the rows from the
            // "list" array with it.
            val list = Gson().fromJson<ArrayList<*>>(array, ItemListTypeToken().type)
            // Clearing only on page 1 makes a refresh replace the old rows, while pages 2 and up
            // are added after them.
            if (activity.getPageIndex() == 1) {
                activity.getListAdapter().clear()
            }
            if (list != null && !list.isEmpty()) {
                activity.getListAdapter().addAll(list)
            } else {
                // An empty or missing list sets the footer text by page. At page 1 it gets the
                // first text, meaning no rows at all. At page 3 it gets the second, meaning the
                // earlier rows stay.
                if (activity.getPageIndex() == 1) {
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("暂无记录")
                } else {
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("没有更多了")
                }
            }
        }
        // Also runs for a null payload, so an empty answer still ends the refresh.
        activity.finishRefresh()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }


}
