/*
 * Bridges RespSubscriber to one lambda: successes go to the callback, and showToast() reports the
 * constructor's showError flag; errors are left to the base class.
 */
package com.lantenex.jxycdriver.callback

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.net.RespSubscriber

class ResponseSubscriberSix4<T>(private val callback: (String?, T?) -> Unit, private val showError: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper) : RespSubscriber<T>(baseHelper) {

    /**
     * The callback gets the message first and the response second, the reverse of this method's
     * parameter order.
     */
    override fun onSuccess(resp: T?, message: String?) {
        callback.invoke(message,resp)
    }

    override fun showToast(): Boolean {
        return showError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

}
