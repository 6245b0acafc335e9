/*
 * BaseFragment implements this by collecting disposables, closing its loading dialog and toasting
 * errors.
 */
package cn.kt.baselib.net

import io.reactivex.disposables.Disposable

/**
 * 请求的宿主：绑定请求的生命周期，结束时回调，出错时提示
 */
interface RequestHelper {
    fun onBindHelper(disposable: Disposable)

    fun onRequestFinish()

    fun errorToast(msg: String?)
}
