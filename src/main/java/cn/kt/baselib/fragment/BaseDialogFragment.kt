/*
 * Base dialog fragment that adds itself to a fragment manager, forwards item clicks to a lambda
 * listener and shows a progress dialog while requests run. As a RequestHelper it collects request
 * subscriptions through onBindHelper into one CompositeDisposable, which is disposed in onDestroy,
 * and hides the progress dialog on onRequestFinish.
 */
package cn.kt.baselib.fragment

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.Toast
import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseDialogFragment<T> : DialogFragment(), RequestHelper {
    protected open var dialogListener: OnDialogListener<T>? = null
    private var isDestroyView: Boolean = false
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Built on first access; context!! throws when detached, so showPD returns early while context
     * is null.
     */
    private val dialog by lazy {
        ProgressDialog(context!!, R.style.Theme_ProgressDialog)
    }

    /**
     * A null manager skips the transaction, so nothing is shown.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        manager?.beginTransaction().apply {
            this?.add(this@BaseDialogFragment, tag)
            this?.commit()
        }
    }

    /**
     * Wraps the lambda in an OnDialogListener, replacing any listener set before.
     */
    fun setDialogListener(l: (p: Int, s: T?) -> Unit) {
        dialogListener = object : OnDialogListener<T> {
            override fun onClick(position: Int, data: T?) {
                l(position, data)
            }
        }
    }


    override fun onDestroyView() {
        isDestroyView = true
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels every subscription added through onBindHelper.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }

    /**
     * 视图（support 28 的 Fragment 没有 requireView）；视图未创建时抛出异常
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    protected fun isDestroyView(): Boolean {
        return isDestroyView
    }

    /**
     * 显示加载进度
     */
    fun showPD(msg: String = "加载中...", canCancel: Boolean = true) {
        if (context == null) return
        this.dialog.apply {
            setCanceledOnTouchOutside(canCancel)
            setMessage(msg)

            // Repeated calls only update the message and cancel flag on the visible dialog.
            if (!this.isShowing) this.show()
        }
    }

    /**
     * 隐藏加载进度
     */
    fun dismissPD() {
        if (dialog.isShowing) dialog.dismiss()
    }


    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissPD()
    }

    override fun errorToast(msg: String?) {
        // A null msg is shown as the text "null".
        Toast.makeText(requireActivity(), msg.toString(), Toast.LENGTH_SHORT).show()
    }

    interface OnDialogListener<T> {
        fun onClick(position: Int, data: T?)
    }
}
