/*
 * Provides an abstract activity base that collects RxJava subscriptions from onBindHelper into one
 * CompositeDisposable. It shows and hides a single lazily built progress dialog, and lets every
 * open instance be finished by one local broadcast. onCreate builds the package-specific close
 * action and registers the receiver, closeAll sends that action, and onDestroy disposes
 * subscriptions, unregisters the receiver and dismisses the dialog. Subclasses adjust orientation,
 * cancel behaviour and receiver registration by overriding the three open Boolean hooks.
 */
package cn.kt.baselib.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Window
import cn.kt.baselib.R
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import com.gyf.immersionbar.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.toast

/**
 * activity 基类
 */
abstract class BaseActivity : AppCompatActivity(), RequestHelper,
        AnkoLogger {

    /**
     * Disposed once in onDestroy; from then on, RxJava disposes any disposable added through
     * onBindHelper at once instead of holding it.
     */
    private val compositeDisposable = CompositeDisposable()

    private val dialog: ProgressDialog by lazy {
        ProgressDialog(this, R.style.Theme_ProgressDialog)
    }

    /**
     * Assigned only in onCreate when isRegisterCloseBroadReceiver() returns true, so closeAll
     * needs that hook to have returned true.
     */
    private lateinit var actionClose: String

    /**
     * 布局是否被销毁
     */
    var isDestroy = false

    /**
     * 状态栏
     */
    protected val immersionBar by lazy {
        ImmersionBar.with(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (portrait())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (isRegisterCloseBroadReceiver()) {
            // For package a.b the action is cn.base.a.b.all.close, so the broadcast reaches only
            // activities registered for that same action.
            actionClose = String.format("cn.base.%s.all.close", packageName)
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(closeAllReceiver, IntentFilter(actionClose))
        }
    }

    /**
     * 初始状态栏
     */
    fun initImmersionBar() {
        immersionBar?.init()
    }

    /**
     * 关闭所有页面
     */
    fun closeAll() {
        // Each registered activity, including the sender, finishes when the broadcast arrives.
        val intent = Intent(actionClose)
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)
    }

    override fun onDestroy() {
        // Set before super.onDestroy so code running during teardown can see the activity is gone.
        isDestroy = true
        super.onDestroy()
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        // The try/catch keeps a failure while unregistering from skipping dismissDialog below.
        try {
            if (isRegisterCloseBroadReceiver())
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(closeAllReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dismissDialog()
    }

    /**
     * 显示加载
     */
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        // A cancellable dialog closes on Back or an outside tap and then finishes the activity if
        // finishWhenCancelDialog() allows it; a non-cancellable one has its listener cleared.
        if (canCancel)
            dialog.setOnCancelListener {
                if(finishWhenCancelDialog())
                    finish()
            }
        else
            dialog.setOnCancelListener(null)
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        // Repeated calls only update the message and cancel settings of the dialog already on
        // screen.
        if (!dialog.isShowing)
            dialog.show()
    }

    /**
     * 加载取消
     */
    open fun dismissDialog() {
        if (dialog.isShowing)
            dialog.dismiss()
    }

    override fun onBindHelper(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        // A null message is shown as the text null.
        toast(msg.toString())
    }

    /**
     * 是否垂直
     */
    protected open fun portrait(): Boolean {
        return true
    }

    /**
     * 关闭加载窗口时，退出Activity
     */
    protected open fun finishWhenCancelDialog(): Boolean {
        return true
    }

    /**
     * 是否注册全部退出广播
     */
    protected open fun isRegisterCloseBroadReceiver(): Boolean {
        return true
    }

    /**
     * 全部退出广播
     */
    private val closeAllReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action check ignores any intent that is not this package's close action.
            if (intent != null
                    && TextUtils.equals(intent.action, actionClose))
                finish()
        }
    }
}

/**
 * 显示加载
 */
fun BaseActivity.showLoadingDialog() = showDialog()
