/*
 * Lists the chosen Line items, and each row nests its own RecyclerView of costs. The inner
 * two-column grid is set up once, when a normal row's holder is created. Each bind then fills the
 * texts, installs a fresh LineCostAdapter for that line's costs, and forwards delete clicks to the
 * shared item click listener.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Line

/**
 * 功能描述：选择的路线Adapter
 */
class SelectedLineAdapter(mData: ArrayList<Line>) : HFRecyclerAdapter<Line>(mData, R.layout.item_list_selected_line) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only TYPE_NORMAL rows are set up here, so header and footer holders skip the grid setup.
        if (viewType == TYPE_NORMAL) {
            val rvCost = holder.bind<RecyclerView>(R.id.rv_cost)
            rvCost.setHasFixedSize(true)
            rvCost.layoutManager = GridLayoutManager(context, 2)
            // With nested scrolling off, the inner grid does not scroll on its own inside the
            // outer list.
            rvCost.isNestedScrollingEnabled = false
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, "${data.depCity}出发-到达${data.destCity}")
        val rvCost = holder.bind<RecyclerView>(R.id.rv_cost)
        // A null costList becomes an empty list, so every bind replaces any adapter left from an
        // earlier row.
        rvCost.adapter = LineCostAdapter(data.costList ?: ArrayList())

        // The listener receives the position passed to this bind, and the outer listener decides
        // what the delete click does.
        holder.setOnClickListener(R.id.tv_delete) { view -> mOnItemClickListener?.onItemClick(view, position) }
    }
}
