/*
 * Shows or slides up a view by translationY, without animation. Only a change of state reaches the
 * callback, and each from call makes a new behavior with its own state.
 */
package com.lantenex.jxycdriver.behavior

import android.view.View
import android.view.ViewGroup

/**
 * 顶部面板：展开（3）时整块显示，收起（4）时向上收起，只露出面板的最后一个子视图；状态值同 BottomSheetBehavior
 */
class SheetBehavior private constructor(private val sheet: View) {
    var state = STATE_EXPANDED
        private set
    var isHideable = false
    private var callback: SheetCallback? = null

    fun setBottomSheetCallback(callback: SheetCallback?) {
        this.callback = callback
    }

    fun expand() = moveTo(STATE_EXPANDED, 0f)

    fun collapsed() {
        val last = (sheet as? ViewGroup)?.let { it.getChildAt(it.childCount - 1) }
        // The offset is minus the height not covered by the last child: a height of 600 with a
        // last child of 120 gives -480. With no child, getChildAt(-1) is null and the whole sheet
        // slides out; before layout the height is 0 and nothing moves.
        moveTo(STATE_COLLAPSED, -(sheet.height - (last?.height ?: 0)).toFloat())
    }

    private fun moveTo(newState: Int, translationY: Float) {
        // Applied even when the state is unchanged, so a repeated call picks up a new height.
        sheet.translationY = translationY
        if (state == newState) return
        state = newState
        callback?.onStateChanged(sheet, newState)
    }

    abstract class SheetCallback {
        abstract fun onSlide(bottomSheet: View, slideOffset: Float)
        abstract fun onStateChanged(bottomSheet: View, newState: Int)
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4

        fun from(view: View) = SheetBehavior(view)
    }
}
