/*
 * Binds each Order to an item_list_order row, filling in the type label, the state text and its
 * colour, the start time, both addresses and an optional remark. HFRecyclerAdapter calls onBind
 * once per row with the holder, the position and that row's item.
 */
package com.lantenex.jxycdriver.ui.special_car.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import java.util.ArrayList

class OrderAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        var name = data.name()
        val appointmentOrder = data.isAppointmentOrder
        // Only an isAppointmentOrder of exactly 1 adds the appointment suffix; null or any other
        // value leaves name() unchanged.
        if (appointmentOrder != null && appointmentOrder == 1) {
            name = "${name}预约"
        }
        holder.setText(R.id.tv_type, name)
        val tv_state = holder.bind<TextView>(R.id.tv_state)
        tv_state.text = data.stateStr()
        // States 2 to 7 use colorAccent, while 8, 9 and 20 to 22 use color_b0b. Any other value
        // falls to color_33, so every row sets a colour.
        when (data.state) {
            2 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            3, 4 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            5 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            6, 7 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            8, 9 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            20, 21, 22 -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            else -> tv_state.setTextColor(ContextCompat.getColor(context, R.color.color_33))
        }
        holder.setText(R.id.tv_start_time, data.parseTime())
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        val tv_remark = holder.bind<TextView>(R.id.tv_remark)
        val mark = data.mark
        // Row views are reused, so the remark view is hidden for a null or empty mark. Without
        // this, an earlier row's remark would still show.
        if (mark == null || mark.isEmpty()) {
            CommonUtils.gone(tv_remark)
        } else {
            CommonUtils.visible(tv_remark)
            tv_remark.text = data.mark
        }
    }
}
