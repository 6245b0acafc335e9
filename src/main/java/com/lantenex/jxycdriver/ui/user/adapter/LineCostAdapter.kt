/*
 * Binds each Cost to a grid cell showing "type:cost元/人", with the price part highlighted in
 * colorAccent.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.StringWrapper
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Cost

class LineCostAdapter(mData: ArrayList<Cost>) : HFRecyclerAdapter<Cost>(mData, R.layout.item_grid_line_cost) {
    override fun onBind(holder: ViewHolder, position: Int, data: Cost) {
        // The color span starts at length minus 3 (the suffix "元/人") minus the length of cost. For
        // serviceType "拼车" and cost "50", the text has length 9 and the span starts at 4, covering
        // "50元/人".
        var str = data.serviceType + ":" + data.cost +"元/人"
        holder.setText(
            R.id.tv_content, StringWrapper(str).setColor(
                context,
                str.length - 3 - (data.cost?.length ?: 0),
                str.length,
                R.color.colorAccent
            )
                .build()
        )
    }

}
