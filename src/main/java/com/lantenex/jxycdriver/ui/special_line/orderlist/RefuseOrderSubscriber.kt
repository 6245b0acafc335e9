/*
 * Reacts to a successful refusal without touching the order state or calling refreshUI, unlike the
 * other order subscribers. showToast returns the constructor flag, and errors go to
 * RespSubscriber.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * 拒单成功回调
 */
class RefuseOrderSubscriber(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val tripFragment: SLTripFragment
) : RespSubscriber<JsonObject>(helper) {

    override fun showToast(): Boolean = showError

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // requireActivity throws if the fragment is detached when the reply arrives.
        Toast.makeText(tripFragment.requireActivity(), "拒单成功", Toast.LENGTH_SHORT).show()
        // view is null before the view is created or after it is destroyed.
        CommonUtils.hideView(tripFragment.view?.findViewById<TextView>(R.id.tv_refuse))
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
