/*
 * Binds each tag string into tv_content of one item_list_template row, in list order, and adds no
 * click handling.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.lantenex.jxycdriver.R

/**
 * 评价标签
 */
class TemplateAdapter(mData: ArrayList<String>) : BaseRecyclerAdapter<String>(mData, R.layout.item_list_template) {
    override fun onBind(holder: ViewHolder, position: Int, data: String) {
        holder.setText(R.id.tv_content, data)
    }
}
