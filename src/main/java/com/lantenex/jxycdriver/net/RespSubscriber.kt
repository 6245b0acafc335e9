/*
 * Routes ResponseSubscriber's hooks, made final here, to showToast and onError. The default
 * onError calls the base onFailure, so an override without super skips that handling.
 */
package com.lantenex.jxycdriver.net

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

/**
 * ResponseSubscriber 的另一种写法：showToast 决定是否提示错误，失败回调 onError(code, msg)
 */
abstract class RespSubscriber<T>(helper: RequestHelper) : ResponseSubscriber<T>(helper) {

    open fun showToast(): Boolean = true

    open fun onError(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

    final override fun shouldShowError(): Boolean = showToast()

    final override fun onFailure(errorCode: Int, message: String) {
        onError(errorCode, message)
    }
}
