/*
 * A vertical index bar of A to Z and # that draws the 27 labels in equal slots and reports the
 * slot under the finger. The touch position maps to a slot index. currentIndex remembers the last
 * slot reported, so a drag reports each letter once, and lifting or cancelling resets it.
 */
package com.lantenex.jxycdriver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 竖排的字母索引条（A-Z 和 #），按下或滑到一个字母时回调
 */
class WaveSideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var onSelectIndexItemListener: OnSelectIndexItemListener? = null

    private val indexItems = ('A'..'Z').map { it.toString() } + "#"
    private var currentIndex = -1

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = height.toFloat() / indexItems.size
        // Subtracting half of ascent plus descent centres each label on its slot's middle.
        val offset = (paint.ascent() + paint.descent()) / 2
        indexItems.forEachIndexed { i, s ->
            canvas.drawText(s, width / 2f, itemHeight * (i + 0.5f) - offset, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Example: a height of 540 gives 20 px slots, so y = 45 is 2.25, slot 2, "C". A
                // finger dragged above or below the bar clamps to A or #.
                val index = (event.y / height * indexItems.size).toInt().coerceIn(0, indexItems.size - 1)
                // Only a change of slot is reported; after the reset to -1, the same letter is
                // reported again.
                if (index != currentIndex) {
                    currentIndex = index
                    onSelectIndexItemListener?.onSelectIndexItem(indexItems[index])
                }
            }
            else -> currentIndex = -1
        }
        return true
    }

    interface OnSelectIndexItemListener {
        fun onSelectIndexItem(s: String?)
    }
}
