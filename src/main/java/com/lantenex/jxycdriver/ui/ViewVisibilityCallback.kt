/*
 * Toggles MainActivity's empty view from a count returned by the server: a positive count hides it
 * and refreshes the order list, while null, zero or a negative count shows it and leaves the list
 * alone.
 */
package com.lantenex.jxycdriver.ui

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * Callback for managing empty view visibility
 */
class ViewVisibilityCallback(
    private val showError: Boolean,
    private val loadingHelper: RequestHelper,
    baseHelper: RequestHelper,
    private val activity: MainActivity,
    ownerActivity: MainActivity
) : RespSubscriber<Int>(baseHelper) {

    override fun onSuccess(resp: Int?, message: String?) {
        if (resp != null && resp > 0) {
            CommonUtils.hideView(activity.getEmptyView())
            activity.refreshOrderList()
        } else {
            CommonUtils.showView(activity.getEmptyView())
        }
    }

    override fun showToast(): Boolean = showError

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // After the base subscriber handles the error, the order list is still refreshed, but the
        // empty view stays as it was.
        activity.refreshOrderList()
    }
}
