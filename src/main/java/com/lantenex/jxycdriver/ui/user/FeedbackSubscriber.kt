/*
 * Handles the feedback POST result: on success it shows a thank-you toast and finishes the given
 * FeedBackActivity. showToast returns the showError flag, and errors go through RespSubscriber's
 * handling unchanged.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.net.RespSubscriber

class FeedbackSubscriber(private val showError: Boolean, requestHelper: RequestHelper, view: RequestHelper, private val activity: FeedBackActivity) : RespSubscriber<JsonObject>(view) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        Toast.makeText(activity, "感谢你的反馈，我们将及时处理！", Toast.LENGTH_SHORT).show()
        activity.finish()
    }

    override fun showToast(): Boolean {
        return showError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
