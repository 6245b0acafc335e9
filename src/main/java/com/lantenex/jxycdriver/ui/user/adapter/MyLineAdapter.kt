/*
 * Binds each Line to a row with its name, departure and destination cities, a nested two-column
 * grid of costs, and an action button that pauses or resumes the line. The nested grid is
 * configured once, when the view holder is created. It gets a fresh LineCostAdapter on every bind.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Line

class MyLineAdapter(mData: ArrayList<Line>) : HFRecyclerAdapter<Line>(mData, R.layout.item_list_my_line) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = super.onCreateViewHolder(parent, viewType)
        // Only TYPE_NORMAL rows hold rv_cost. The inner grid does not nested-scroll, so it scrolls
        // with the outer list.
        if (viewType == TYPE_NORMAL) {
            viewHolder.bind<RecyclerView>(R.id.rv_cost).apply {
                setHasFixedSize(true)
                layoutManager = GridLayoutManager(this@MyLineAdapter.context, 2)
                isNestedScrollingEnabled = false
            }
        }
        return viewHolder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, data.depCity + "出发-到达" + data.destCity)
        holder.bind<RecyclerView>(R.id.rv_cost).apply {
            // A null costList binds an empty list, which clears cost cells left over from a
            // recycled row.
            adapter = LineCostAdapter(data.costList ?: ArrayList())
        }
        holder.bind<TextView>(R.id.tv_action).apply {
            // State 1 shows the pause text and leaves the button unselected; any other state shows
            // the resume text and marks it selected.
            text = if (data.serviceState == 1) {
                "暂停服务"
            } else {
                "恢复线路"
            }
            isSelected = data.serviceState != 1
            // The click goes to the shared item listener with this row's position, and the
            // listener decides what to do.
            setOnClickListener {
                mOnItemClickListener?.onItemClick(it, position)
            }
        }
    }

}
