/*
 * Base for fragments that inflate contentViewId and act as a RequestHelper. Requests register
 * their disposables here, onDestroy disposes them together, and onRequestFinish hides the shared
 * loading dialog. onFirstVisibleToUser runs once, when the view exists and the user-visible hint
 * is true. Both onActivityCreated and setUserVisibleHint check this, because either may come last:
 * for example, a pager page can get the hint before its view is built.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.support.v4.toast

/**
 * Fragment 基类：布局由 contentViewId 给出，第一次对用户可见时回调 onFirstVisibleToUser
 */
abstract class BaseFragment : Fragment(), RequestHelper {
    private val compositeDisposable = CompositeDisposable()
    /**
     * This flag is never reset, so the callback runs once per fragment instance even if the view
     * is later rebuilt.
     */
    private var firstVisibleDone = false

    private val dialog by lazy {
        ProgressDialog(requireContext(), R.style.Theme_ProgressDialog)
    }

    abstract fun contentViewId(): Int

    /**
     * 第一次对用户可见（视图已创建）
     */
    open fun onFirstVisibleToUser() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(contentViewId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkFirstVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        checkFirstVisible()
    }

    private fun checkFirstVisible() {
        if (!firstVisibleDone && userVisibleHint && view != null) {
            firstVisibleDone = true
            onFirstVisibleToUser()
        }
    }

    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        // The dialog is built lazily with requireContext, which throws when the fragment is
        // detached, so this guard must come first.
        if (context == null) return
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissDialog() {
        if (context != null && dialog.isShowing) dialog.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, CompositeDisposable disposes anything added to it at once, so requests bound
        // later are cancelled immediately.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        dismissDialog()
    }

    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        // A null message shows as the text "null".
        if (activity != null) toast(msg.toString())
    }
}
