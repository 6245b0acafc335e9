package com.lantenex.jxycdriver.ui

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * Callback that toggles the work state
 */
class WorkStateCallback(
    private val showError: Boolean,
    private val loadingHelper: RequestHelper,
    baseHelper: RequestHelper,
    private val activity: MainActivity
) : RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        // The new state is derived locally from the current one, not from the response: any value
        // above 0 becomes 0, and 0 or below becomes 1.
        val newState = if (activity.getWorkState() > 0) 0 else 1
        activity.setWorkState(newState)
        // The view is refreshed only after the state is set, so it shows the toggled value.
        activity.updateWorkStateView()
    }

    /**
     * Whether the base subscriber shows a toast follows the same flag given as showError.
     */
    override fun showToast(): Boolean = showError

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
