/*
 * Each call adds one span over [start, end) of a SpannableStringBuilder made from the text and
 * returns this, so calls chain. Spans on overlapping ranges all apply. Indices must lie within the
 * text, or setSpan throws.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * 文字样式拼装：对 [start, end) 区间设置字号、粗体等，最后 build 得到带样式的文字
 */
class StringWrapper(text: CharSequence) {
    private val builder = SpannableStringBuilder(text)

    /**
     * 给出字号（sp）时设置字号，否则设为粗体
     */
    fun styled(start: Int, end: Int, sp: Int = 0): StringWrapper =
            if (sp > 0) textSize(start, end, sp) else textStyle(start, end, Typeface.BOLD)

    fun textSize(start: Int, end: Int, sp: Int): StringWrapper {
        // The true flag makes the size density-independent instead of raw pixels.
        // EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge outside the span.
        builder.setSpan(AbsoluteSizeSpan(sp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /**
     * style 为 Typeface 的样式，如 1 粗体
     */
    fun textStyle(start: Int, end: Int, style: Int): StringWrapper {
        builder.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun setColor(context: Context, start: Int, end: Int, @ColorRes colorRes: Int): StringWrapper {
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /**
     * Returns the builder itself, so later calls on this wrapper still change text that was
     * already built.
     */
    fun build(): CharSequence = builder
}
