/*
 * Handles the service-line response for the chosen city pair by replacing ChooseLineActivity's
 * lines and redrawing lineAdapter. A null or empty result leaves the list empty and shows the
 * empty hint with a prompt to switch cities; otherwise the hint is hidden. Failures go to the base
 * class unchanged.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.Line

class LineListSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,
                         helper: RequestHelper, private val activity: ChooseLineActivity)
    : ResponseSubscriber<ArrayList<Line>>(helper) {

    override fun shouldShowError() = showError

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

    override fun onSuccess(lines: ArrayList<Line>?, msg: String?) {
        // The list is cleared before anything is added, so lines from an earlier city pair never
        // remain; selectedLines is not touched here.
        activity.lines.clear()
        if (lines != null && lines.isNotEmpty()) {
            activity.lines.addAll(lines)
        }
        activity.lineAdapter.notifyDataSetChanged()

        val tv_empty = activity.findViewById<TextView>(R.id.tv_empty)
        if (activity.lines.isNotEmpty()) {
            CommonUtils.hideView(tv_empty)
        } else {
            CommonUtils.showView(tv_empty)
            // The prompt text is set only when the list is empty.
            tv_empty.text = "暂无线路，切换城市试试！"
        }
    }
}
