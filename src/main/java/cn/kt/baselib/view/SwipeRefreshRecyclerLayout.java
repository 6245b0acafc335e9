/*
 * A SwipeRefreshLayout whose only child is a vertical LinearLayout holding a RecyclerView and a
 * footer TextView. Pulling down calls onRefresh, and scrolling down to the end of the list calls
 * onLoadMore. Mode decides which of the two work: setMode turns the pull gesture on or off through
 * setEnabled, and the scroll check reads mode each time. Callers reach the list through the
 * adapter and layout-manager pass-throughs or getRecyclerView.
 */
package cn.kt.baselib.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部加载更多的列表。mode 决定可用的方向，底部文字由 setLoadMoreText 给出。
 */
public class SwipeRefreshRecyclerLayout extends SwipeRefreshLayout {
    public enum Mode {Both, Top, Bottom, None}

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private final RecyclerView recyclerView;
    private final TextView loadMoreView;
    private Mode mode = Mode.Both;
    private OnRefreshListener onRefreshListener;

    public SwipeRefreshRecyclerLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        recyclerView = new RecyclerView(context);
        // Height 0 with weight 1 lets the list take all the space the footer leaves.
        content.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        loadMoreView = new TextView(context);
        loadMoreView.setGravity(Gravity.CENTER);
        // 10dp in pixels, for example 30 at density 3.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        loadMoreView.setPadding(padding, padding, padding, padding);
        loadMoreView.setVisibility(GONE);
        content.addView(loadMoreView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Bridges the platform listener to onRefreshListener, which is read at each refresh, so
        // the listener may be set or replaced later.
        super.setOnRefreshListener(() -> {
            if (onRefreshListener != null) onRefreshListener.onRefresh();
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // dy > 0 means a downward scroll, and canScrollVertically(1) being false means the
                // end is reached. A list too short to scroll never gets there, so onLoadMore is
                // not called for it. It is also skipped while refreshing.
                if (dy > 0 && !view.canScrollVertically(1) && !isRefreshing()
                        && (mode == Mode.Both || mode == Mode.Bottom) && onRefreshListener != null) {
                    onRefreshListener.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        setEnabled(mode == Mode.Both || mode == Mode.Top);
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    /**
     * Overloads the parent's setter by parameter type, so the bridge set in the constructor stays
     * in place.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLoadMoreText(String text) {
        loadMoreView.setText(text);
        // Null or empty text hides the footer.
        loadMoreView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
