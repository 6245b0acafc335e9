/*
 * Draws group headers in a RecyclerView list, with subclasses deciding which positions share a
 * group and naming each group. getItemOffsets reserves groupHeight above the first item of every
 * group and dividerHeight above the others. onDrawOver then paints the headers into that space
 * after the items are drawn, so the headers sit on top. The first visible child always gets a
 * header, held at the top of the list and pushed up when its item ends its group.
 */
package com.lantenex.jxycdriver.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 分组标题：每组第一项上方画组名，列表顶部的组名吸顶，被下一组顶上去
 */
abstract class StickyHeaderDecoration : RecyclerView.ItemDecoration() {

    private var groupHeight = 0
    private var dividerHeight = 0
    private var textPadding = 0
    private val groupPaint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    abstract fun isSameGroup(i1: Int, i2: Int): Boolean

    abstract fun getGroupName(position: Int): String

    /**
     * Setters return the decoration for chaining; nothing changes on screen until the list is laid
     * out or drawn again.
     */
    fun setGroupHeight(height: Int) = apply { groupHeight = height }

    fun setGroupTextSize(size: Int) = apply { textPaint.textSize = size.toFloat() }

    fun setDividerHeight(height: Int) = apply { dividerHeight = height }

    fun setGroupBackground(color: Int) = apply { groupPaint.color = color }

    fun setTextColor(color: Int) = apply { textPaint.color = color }

    fun setTextPadding(padding: Int) = apply { textPadding = padding }

    /**
     * Position 0 always starts a group, so isSameGroup is never asked about position -1.
     */
    private fun isGroupStart(position: Int) = position == 0 || !isSameGroup(position - 1, position)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, such as ones being removed, get no offset from here.
        if (position == RecyclerView.NO_POSITION) return
        outRect.top = if (isGroupStart(position)) groupHeight else dividerHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Children after the first are drawn only if they begin a group; the first child is
            // drawn regardless, as the sticky header.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !isGroupStart(position))) continue
            var bottom = child.top.toFloat()
            if (i == 0) {
                // Example: groupHeight 40 and a child top of -100 give a bottom of 40, so the
                // header spans 0 to 40 at the list's top.
                bottom = Math.max(groupHeight.toFloat(), bottom)
                if (position + 1 < state.itemCount && !isSameGroup(position, position + 1)) {
                    // When this item is the last of its group, the header follows the item's
                    // bottom: a bottom of 25 puts the header at -15 to 25, sliding out as the next
                    // group arrives.
                    bottom = Math.min(bottom, child.bottom.toFloat())
                }
            }
            c.drawRect(left, bottom - groupHeight, right, bottom, groupPaint)
            // Ascent is negative and descent positive, so subtracting half their sum centres the
            // text. With groupHeight 40, an ascent of -30 and a descent of 8 put the baseline 11
            // below the header's middle.
            val baseline = bottom - groupHeight / 2f - (textPaint.ascent() + textPaint.descent()) / 2
            c.drawText(getGroupName(position), left + textPadding, baseline, textPaint)
        }
    }
}
