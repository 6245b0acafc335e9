/*
 * Adds an optional header row at position 0 and an optional footer row just after the last data
 * item to the list adapter it extends. Header and footer are single holders supplied by the
 * caller, which onCreateViewHolder hands back as they are. Data rows have the header offset
 * removed before the base adapter binds them. Each change to a holder triggers a full
 * notifyDataSetChanged, and in a grid the header and footer fill a whole row.
 */
package cn.kt.baselib.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import java.util.ArrayList

abstract class HFRecyclerAdapter<T> : BaseRecyclerAdapter<T> {

    /**
     * Header and footer types are negative so they stay apart from TYPE_NORMAL, the only type
     * returned for data rows.
     */
    protected val TYPE_HEADER = -3
    protected val TYPE_NORMAL = 0
    protected val TYPE_FOOTER = -1

    var headerViewHolder: ViewHolder? = null
    var footerViewHolder: ViewHolder? = null

    constructor(data: ArrayList<T>, @LayoutRes layoutId: Int) : super(data, layoutId) {}

    override fun getItemViewType(position: Int): Int {
        if(isHeader(position)){
            return TYPE_HEADER
        }
        if(isFooter(position)){
            return TYPE_FOOTER
        }
        return TYPE_NORMAL
    }
    /**
     * Maps an adapter position to a data-list index: with a header, position 3 maps to data index
     * 2; without one, positions pass through unchanged.
     */
    protected fun getRealDataPosition(position: Int): Int {
        return if (hasHeader()) position - 1 else position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == TYPE_HEADER) {
            // The stored holder is returned as is, so the header view is built by the caller and
            // not inflated here; a missing holder throws on the non-null assertion.
            return headerViewHolder!!
        } else if (viewType == TYPE_FOOTER) {
            return footerViewHolder!!
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Header and footer content comes from whoever built their views, so only data rows are
        // bound, with the header offset removed.
        if (!isHeader(position) && !isFooter(position)) {
            super.onBindViewHolder(holder, getRealDataPosition(position))
        }
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Only a grid layout manager present at attach time gets this lookup.
            layoutManager.spanSizeLookup = GridSpanSizeLookup(layoutManager)
        }
    }

    /**
     * Lets the header and footer span the full row of a grid.
     */
    private inner class GridSpanSizeLookup(private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            return if (isFooter(position) || isHeader(position))
                layoutManager.spanCount
            else
                1
        }
    }

    /**
     * Example: five data items with both header and footer give seven rows, with the header at 0,
     * data at 1 to 5 and the footer at 6.
     */
    override fun getItemCount(): Int {
        var currentCount = super.getItemCount()
        if (hasHeader()) {
            currentCount++
        }
        if (hasFooter()) {
            currentCount++
        }
        return currentCount
    }

    fun getDataItemCount(): Int {
        return super.getItemCount()
    }

    fun setHeaderView(view: View) {
        // Passing the view already held keeps the holder and skips the refresh; any other view
        // gets a new holder.
        if (headerViewHolder == null || view != headerViewHolder!!.itemView) {
            headerViewHolder = ViewHolder(view)
            notifyDataSetChanged()
        }
    }

    fun removeHeaderView(view: View) {
        // Only the header view currently held removes it; any other view is ignored.
        if (headerViewHolder != null && view == headerViewHolder!!.itemView) {
            headerViewHolder = null
            notifyDataSetChanged()
        }
    }

    fun setFooterView(view: View) {
        if (footerViewHolder == null || view != footerViewHolder!!.itemView) {
            footerViewHolder = ViewHolder(view)
            notifyDataSetChanged()
        }
    }

    protected fun hasHeader(): Boolean {
        return headerViewHolder != null
    }

    protected fun hasFooter(): Boolean {
        return footerViewHolder != null
    }

    private fun isHeader(position: Int): Boolean {
        return hasHeader() && position == 0
    }

    private fun isFooter(position: Int): Boolean {
        val dataItemCount = getDataItemCount()
        // The footer sits right after the data rows, at dataItemCount plus one when a header takes
        // position 0.
        return hasFooter() && position == dataItemCount + if (hasHeader()) 1 else 0
    }

}
