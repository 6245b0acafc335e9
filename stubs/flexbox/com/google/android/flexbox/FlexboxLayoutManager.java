/*
 * Stand-in for flexbox's FlexboxLayoutManager. The served flexbox AAR (3.0.0) builds it on the androidx RecyclerView;
 * the app uses the support RecyclerView, so this is a plain support-library layout manager: children left to right,
 * a new row when the next child does not fit. It does not scroll. Only the members the app calls (plus what
 * RecyclerView.LayoutManager requires).
 */
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    public FlexboxLayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Lets a wrap_content RecyclerView take the height of the rows laid out. */
    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        // Every item is created and laid out in one pass, and off-screen rows are never recycled,
        // whereas flexbox's FlexboxLayoutManager lays out only the visible rows.
        int count = state.getItemCount();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // with an unspecified width there is no row end: everything goes on one row
        boolean bounded = getWidthMode() != View.MeasureSpec.UNSPECIFIED && right > left;
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            if (bounded && x > left && x + w > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    public boolean canScrollVertically() {
        // Always false in this stub, so a list taller than the view cannot be scrolled; flexbox's
        // manager scrolls vertically when rows wrap.
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
