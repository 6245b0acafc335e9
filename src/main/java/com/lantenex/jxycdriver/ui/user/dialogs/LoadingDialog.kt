/*
 * Shows a prompt that cannot be canceled, whose only button logs the user out and restarts at the
 * login page.
 */
package com.lantenex.jxycdriver.ui.user.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import cn.kt.baselib.activity.BaseActivity
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.clearLoginInfo
import com.lantenex.jxycdriver.ui.user.LoginActivity
import org.jetbrains.anko.startActivity

/**
 * 登录失效（code 700、3、701）时的重新登录对话框：清除登录信息，关闭所有页面，打开登录页
 */
class LoadingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back and outside taps cannot dismiss it, so relogin is the only way out.
        isCancelable = false
        return AlertDialog.Builder(requireActivity())
                .setTitle("提示")
                .setMessage(arguments?.getString("msg") ?: "登录已失效，请重新登录")
                .setPositiveButton("重新登录") { _, _ -> relogin() }
                .create()
    }

    private fun relogin() {
        val activity = requireActivity()
        clearLoginInfo()
        // Clears MApplication's isLoginDialogShowing flag before leaving.
        MApplication.instance.isLoginDialogShowing = false
        (activity as? BaseActivity)?.closeAll()
        // The activity taken before closeAll is still used as the context to start the login page.
        activity.startActivity<LoginActivity>()
    }
}
