/*
 * A Dialog whose content is a centred column with a spinner above a message line, padded 16dp;
 * setMessage changes the text at any time, whether the dialog is shown or not.
 */
package cn.kt.baselib.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 加载对话框：转圈加文字
 */
class ProgressDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    /**
     * Declared above init so it already exists when init adds it.
     */
    private val tvMessage = TextView(context)

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(tvMessage)
        })
    }

    fun setMessage(msg: String) {
        tvMessage.text = msg
    }
}
