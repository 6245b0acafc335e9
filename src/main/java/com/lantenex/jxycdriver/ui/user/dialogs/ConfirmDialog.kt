/*
 * Builds an AlertDialog from its arguments, where every missing value falls back to a default.
 */
package com.lantenex.jxycdriver.ui.user.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import cn.kt.baselib.fragment.BaseDialogFragment

/**
 * 确认对话框。参数：msg 提示，left / right 按钮文字，showLeft 是否显示左边按钮。
 * 点右边（确定）回调 1，点左边回调 0
 */
class ConfirmDialog : BaseDialogFragment<Any>() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments act as an empty bundle: no message, the labels "确定" and "取消", and the
        // left button shown.
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
                .setMessage(args.getString("msg"))
                .setPositiveButton(args.getString("right") ?: "确定") { _, _ -> dialogListener?.onClick(1, null) }
        if (args.getBoolean("showLeft", true)) {
            builder.setNegativeButton(args.getString("left") ?: "取消") { _, _ -> dialogListener?.onClick(0, null) }
        }
        return builder.create()
    }

    /**
     * Same as setDialogListener. The data passed to the callback is always null.
     */
    fun setConfirmCallback(l: (which: Int, data: Any?) -> Unit) = setDialogListener(l)
}
