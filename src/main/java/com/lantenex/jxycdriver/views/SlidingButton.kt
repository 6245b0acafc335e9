/*
 * A TextView that calls its swipe listener when a touch lifts more than half the view's width to
 * the right of where it went down.
 */
package com.lantenex.jxycdriver.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

/**
 * 滑动按钮：按下后向右滑过一半宽度再抬起，回调 setOnSwipeListener 的监听
 */
class SlidingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private var onSwipe: (() -> Unit)? = null
    private var downX = 0f

    fun setOnSwipeListener(l: () -> Unit) {
        onSwipe = l
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            // Example: a width of 300 needs more than 150 px; leftward or shorter drags do
            // nothing.
            MotionEvent.ACTION_UP -> if (event.x - downX > width / 2) onSwipe?.invoke()
        }
        // Taking every event is what keeps the UP arriving after the DOWN.
        return true
    }
}
