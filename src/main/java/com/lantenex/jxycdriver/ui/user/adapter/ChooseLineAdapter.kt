/*
 * Shows each Line's name and a select label. A row click reports the opposite of the row's current
 * isSelected through OnLineSelectedListener. The adapter never changes isSelected itself, so the
 * listener must update the Line and refresh the list.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.view.View
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Line

/**
 * 功能描述：可选路线Adapter，点击一行切换它的选中状态
 */
class ChooseLineAdapter(mData: ArrayList<Line>) : BaseRecyclerAdapter<Line>(mData, R.layout.item_list_choose_line) {

    private var onLineSelectedListener: OnLineSelectedListener? = null

    init {
        // With no listener set, clicks do nothing.
        setOnItemClickListener { _, position ->
            onLineSelectedListener?.onLineSelected(position, !mData[position].isSelected)
        }
    }

    fun setOnLineSelectedListener(listener: OnLineSelectedListener) {
        onLineSelectedListener = listener
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_select, if (data.isSelected) "已选择" else "选择")
        holder.bind<View>(R.id.tv_select).isSelected = data.isSelected
    }

    interface OnLineSelectedListener {
        fun onLineSelected(position: Int, selected: Boolean)
    }
}
