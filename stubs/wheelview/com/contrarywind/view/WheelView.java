/*
 * Stand-in for Android-PickerView's WheelView (com.contrarywind), which is not served here: a small working picker
 * that shows its adapter's items around the current one; dragging or tapping a row above/below moves the current
 * item. Only the members the app calls.
 */
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter<?> adapter;
    private int currentItem;
    private boolean cyclic = true;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float itemHeight;

    private float downY;
    private float dragOffset;
    private boolean dragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        itemHeight = textSize * 2.2f;
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    /** Shows the adapter's items; the current item is kept inside the new range. */
    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves the wheel to index (clamped to the adapter's range once there is an adapter). */
    public void setCurrentItem(int index) {
        int count = count();
        // This stub clamps the index into the adapter's range; the library's setCurrentItem stores
        // the index as given.
        currentItem = count == 0 ? Math.max(0, index) : Math.max(0, Math.min(index, count - 1));
        dragOffset = 0;
        invalidate();
    }

    /** Whether the wheel wraps from the last item to the first (and back). */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** Index shown at offset rows from the current one, or -1 when there is no item there. */
    private int indexAt(int offset) {
        int count = count();
        if (count == 0) {
            return -1;
        }
        int index = currentItem + offset;
        if (cyclic) {
            return ((index % count) + count) % count;
        }
        return index >= 0 && index < count ? index : -1;
    }

    /** Moves by steps rows (negative is up), stopping at the ends when not cyclic. */
    private void step(int steps) {
        int index = indexAt(steps);
        if (index < 0) {
            index = steps < 0 ? 0 : Math.max(0, count() - 1);
        }
        // The current item changes here without telling anyone: this stub has no selection
        // listener, whereas the library's WheelView reports the new item to its
        // OnItemSelectedListener once scrolling stops.
        currentItem = index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int offset = -half; offset <= half; offset++) {
            int index = indexAt(offset);
            if (index < 0) {
                continue;
            }
            String text = String.valueOf(adapter.getItem(index));
            float baseline = centerY + offset * itemHeight + dragOffset - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(text, x, baseline, offset == 0 ? centerPaint : textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragOffset = 0;
                dragged = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - downY;
                downY = event.getY();
                if (Math.abs(dragOffset) > itemHeight / 4) {
                    dragged = true;
                }
                // every full row dragged moves the current item by one (dragging down shows earlier items)
                while (dragOffset > itemHeight / 2) {
                    step(-1);
                    dragOffset -= itemHeight;
                }
                while (dragOffset < -itemHeight / 2) {
                    step(1);
                    dragOffset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    // a tap on a row above or below the centre selects that row
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    if (rows != 0) {
                        step(rows);
                    }
                    performClick();
                }
                // The leftover drag offset is dropped at once, with no fling or animated snap; the
                // library's WheelView keeps scrolling with inertia after a fling and eases into
                // the nearest row.
                dragOffset = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
