/*
 * Passes view to the endpoints subscriber and answers shouldShowError with the showError given at
 * construction, which cannot change afterwards.
 */
package cn.kt.baselib.net

/**
 * endpoints.ResponseSubscriber 的另一种写法：成功时 notify(data)（data 为空时不回调），showError 决定是否提示错误
 */
abstract class ResponseSubscriber<T>(private val showError: Boolean, helper: RequestHelper, view: RequestHelper) :
        com.lantenex.jxycdriver.endpoints.ResponseSubscriber<T>(view) {

    abstract fun notify(obj: T)

    override fun onSuccess(data: T?, message: String?) {
        data?.let { notify(it) }
    }

    override fun shouldShowError(): Boolean = showError
}
