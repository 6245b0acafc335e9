/*
 * Handles the reply to a finished-order detail request. A non-null order is passed to the
 * activity's static bindOrder and then refresh, in that order. Failures go to the base class
 * unchanged, and whether errors are shown comes from the constructor flag.
 */
package com.lantenex.jxycdriver.ui.special_car

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.Order

class FinishedOrderDetailSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,helper: RequestHelper,private val activity: SPOrderFinishedDetailActivity) :
    ResponseSubscriber<Order>(helper) {

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

    override fun onSuccess(resp: Order?, msg: String?) {
        // A null order returns without binding or refreshing the activity.
        val order = resp
        if (order == null){
            return
        }
        SPOrderFinishedDetailActivity.bindOrder(activity,order)
        SPOrderFinishedDetailActivity.refresh(activity)
    }
}
