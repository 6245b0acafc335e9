/*
 * Wraps a two-argument lambda as a ResponseSubscriber built on the helper argument;
 * shouldShowError returns the constructor's showError flag, and onFailure hands every failure to
 * the base unchanged.
 */
package com.lantenex.jxycdriver.callback

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

/**
 * 请求成功时把消息和返回数据交给回调函数处理
 */
class ResponseCallback2(function: (String?, Any?) -> Unit, private val showError: Boolean, private val requestHelper: RequestHelper?, helper: RequestHelper?) :
    ResponseSubscriber<Any>(helper) {
    private val callback = function

    override fun onSuccess(resp: Any?, msg: String?) {
        // Message goes first and data second, the reverse of onSuccess.
        callback.invoke(msg, resp)
    }


    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

}
