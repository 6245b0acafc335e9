/*
 * Numeric password field capped at LENGTH digits by an input filter. A single TextWatcher added at
 * construction reports every change to the one listener set by setOnInputOverListener.
 */
package cn.kt.baselib.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet

/**
 * 6 位数字密码输入框：每次输入回调 onInputChanged，输满回调 onInputOver
 */
class PasswordInputEdt @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    /**
     * Nothing is reported until a listener is set, and a new one replaces the old.
     */
    private var listener: OnInputOverListener? = null

    init {
        // Shows a digit keyboard and masks the digits.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()
                listener?.onInputChanged(text)
                // Fires whenever the text is exactly LENGTH long after a change, not just on the
                // last keypress; a setText of six digits also triggers it.
                if (text?.length == LENGTH) listener?.onInputOver(text)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setOnInputOverListener(l: OnInputOverListener) {
        listener = l
    }

    fun clearInput() {
        // Also passes "" to onInputChanged.
        setText("")
    }

    interface OnInputOverListener {
        fun onInputChanged(s: String?)
        fun onInputOver(s: String?)
    }

    companion object {
        const val LENGTH = 6
    }
}
