/*
 * Provides an abstract fragment base that hosts a swipe-refresh list plus an optional centered
 * empty-state text. onViewCreated finds the root frame and refresh layout, applies the subclass's
 * layout manager, mode and adapter, and routes refresh and load-more gestures to overridable
 * hooks. addEmptyView works only after onViewCreated, since it attaches the observer to the
 * adapter stored there; the observer then shows or hides the text on full data changes.
 * onDestroyView detaches the observer and drops the text view.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.R
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import kotlin.properties.Delegates

/**
 * Fragment 基类：包含下拉刷新/加载更多的列表，子类提供 adapter。
 */
abstract class RecyclerFragment : BaseFragment() {

    /**
     * Default enables both pull-down refresh and load-more; override to restrict gestures.
     */
    open fun getMode(): SwipeRefreshRecyclerLayout.Mode {
        return SwipeRefreshRecyclerLayout.Mode.Both
    }

    /**
     * Vertical, non-reversed list unless overridden; read once per view creation.
     */
    open fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    private var emptyView: TextView? = null

    var mSwipeRefreshLayout: SwipeRefreshRecyclerLayout by Delegates.notNull()

    protected open var rootFl: FrameLayout by Delegates.notNull()

    private var adapter: RecyclerView.Adapter<*>? = null

    /**
     * Only onChanged is handled, so notifyDataSetChanged updates the empty text while item-range
     * notifications such as inserts or removals do not.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            toggleEmptyView()
        }
    }

    /**
     * Called once in each onViewCreated; the result is kept in adapter and given to the refresh
     * layout.
     */
    protected abstract fun setAdapter(): RecyclerView.Adapter<*>

    override fun contentViewId(): Int {
        return R.layout.base_recyclerview_layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These casts throw if the layout lacks either id, because a null result cannot be cast to
        // a non-null type.
        rootFl = this.view?.findViewById<View>(R.id.rootFL) as FrameLayout
        mSwipeRefreshLayout = this.view?.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshRecyclerLayout
        mSwipeRefreshLayout.layoutManager = getLayoutManager()
        mSwipeRefreshLayout.onRefreshListener = object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onLoadMore() {
                loadMore()
            }

            override fun onRefresh() {
                pullDownRefresh()
            }
        }

        mSwipeRefreshLayout.mode = getMode()

        // The adapter has to be stored before addEmptyView, which registers the observer only when
        // adapter is non-null.
        adapter = setAdapter()
        mSwipeRefreshLayout.adapter = adapter
        mSwipeRefreshLayout.setRefreshing(false)
    }

    protected open fun loadMore() {

    }

    protected open fun pullDownRefresh() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The catch absorbs a null adapter and the IllegalStateException RecyclerView throws
            // when the observer was never registered because addEmptyView was not called.
            adapter!!.unregisterAdapterDataObserver(observer)
        } catch (e: Exception) {
        }

        emptyView = null
    }

    /**
     * 添加无数据提示，在添加adapter之后添加
     */
    protected fun addEmptyView(text: String, @DrawableRes leftRes: Int = 0, @DrawableRes topRes: Int = 0, @DrawableRes rightRes: Int = 0, @DrawableRes bottomRes: Int = 0) {
        // Only the first call builds the view and registers the observer; later calls only replace
        // the text.
        if (emptyView == null) {
            emptyView = TextView(context)

            emptyView!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    .apply {
                        gravity = Gravity.CENTER
                    }
            emptyView!!.gravity = Gravity.CENTER

            emptyView!!.setTextColor(ContextCompat.getColor(context!!, R.color.color_99))

            emptyView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

            emptyView!!.setCompoundDrawablesWithIntrinsicBounds(leftRes, topRes, rightRes, bottomRes)
            // Index 0 puts the text below the list in the frame's drawing order.
            rootFl.addView(emptyView, 0)

            adapter?.apply {
                this.registerAdapterDataObserver(observer)
                toggleEmptyView()
            }
        }
        emptyView!!.text = text
    }

    private fun toggleEmptyView() {
        // Header/footer adapters count only data items, so a list holding just a header still
        // shows the empty text.
        var count = adapter!!.itemCount
        if (adapter is HFRecyclerAdapter<*>) {
            count = (adapter as HFRecyclerAdapter<*>).getDataItemCount()
        }

        emptyView?.apply {
            if (count > 0) {    //有数据
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout.setRefreshing(refreshing)
    }

    /**
     * Stops any refresh spinner once a request completes.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
