/*
 * Wraps a ResponseSubscriber so a success calls one lambda, while the constructor flag decides
 * whether shouldShowError reports true.
 */
package com.lantenex.jxycdriver.callback

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class ResponseCallbackB(private val callback : (String?, Any?) -> Unit
                        , private val showError : Boolean
                        , private val helper : RequestHelper,reqHelper: RequestHelper)
    : ResponseSubscriber<Any>(reqHelper){
    override fun onSuccess(rawJson: Any?, message: String?) {
        // The message is passed first and the raw payload second, swapped from onSuccess's own
        // order.
        callback(message,rawJson)
    }

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(status: Int, message: String) {
        super.onFailure(status,message)
    }
}
