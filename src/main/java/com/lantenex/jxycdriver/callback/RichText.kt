/*
 * Builds styled text for Android views by layering spans. The companion's create overloads return
 * a standalone SpannableString whose size (in dp, via the true flag), colour, optional font family
 * and optional italic each cover the whole value. The append overloads style text that way and add
 * it to one shared SpannableStringBuilder, returning this so calls chain. Start with build(),
 * chain appends, then take the result with ok().
 */
package com.lantenex.jxycdriver.callback

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View

class RichText {
    companion object {
        fun build(): RichText {
            return RichText()
        }

        fun create(value: CharSequence, color: Int, size: Int, italic: Boolean = false): SpannableString {
            val spanned = SpannableString(value)
            // Each span covers 0 to value.length with exclusive flags, so text added later at
            // either edge does not inherit the style.
            spanned.setSpan(AbsoluteSizeSpan(size, true), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanned.setSpan(ForegroundColorSpan(color), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (italic) {
                spanned.setSpan(StyleSpan(Typeface.ITALIC), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spanned
        }

        fun create(
            value: CharSequence, color: Int, size: Int, font: String, italic: Boolean = false
        ): SpannableString {
            val spanned = SpannableString(value)
            spanned.setSpan(AbsoluteSizeSpan(size, true), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanned.setSpan(TypefaceSpan(font), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanned.setSpan(ForegroundColorSpan(color), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (italic) {
                spanned.setSpan(StyleSpan(Typeface.ITALIC), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spanned
        }
    }

    private val builder = SpannableStringBuilder()

    fun append(value: CharSequence): RichText {
        builder.append(value)
        return this
    }

    fun append(value: CharSequence, color: Int, size: Int, italic: Boolean = false): RichText {
        val spanned = create(value, color, size, italic)
        return append(spanned)
    }

    fun append(
        value: CharSequence, color: Int, size: Int, font: String, italic: Boolean = false
    ): RichText {
        val spanned = create(value, color, size, font, italic)
        return append(spanned)
    }

    /**
     * Only attr.color and attr.size are used. The click span covers the same range, and a TextView
     * forwards taps to call only when it has a link movement method set.
     */
    fun append(value: CharSequence, attr: Attribute, call: (View) -> Unit): RichText {
        val spanned = create(value, attr.color, attr.size)
        spanned.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                call(widget)
            }
        }, 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        append(spanned)
        return this
    }

    /**
     * Returns the live builder, not a copy, so later appends on this RichText still change it.
     */
    fun ok() = builder

}
