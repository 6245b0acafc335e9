/*
 * Binds each Order to an item_list_order row. The row shows a type label, with a suffix added for
 * appointment orders, and a state label coloured by state group. It also shows the start time,
 * both addresses and a remark view that is hidden when there is no remark.
 */
package com.lantenex.jxycdriver.ui.taxi.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order

class TCOrderAdapter(mData: ArrayList<Order>) :
    HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val typeName = data.name()
        // Only an isAppointmentOrder value of exactly 1 adds the suffix. Any other value shows the
        // plain name.
        holder.setText(
            R.id.tv_type,
            if (data.isAppointmentOrder == 1) "${typeName}预约" else typeName
        )
        // States 2 to 7 get colorAccent, and states 20, 21, 22, 8, 9 and 15 get color_b0b.
        // Anything else falls back to color_33. For example, state 8 is shown in color_b0b and
        // state 10 in color_33.
        val tvState = holder.bind<TextView>(R.id.tv_state)
        tvState.text = data.stateStr()
        // Colour the state label according to the order state
        when (data.state) {
            in setOf(2, 3, 4, 5, 6, 7) -> tvState.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            in setOf(20, 21, 22, 8, 9, 15) -> tvState.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            else -> tvState.setTextColor(ContextCompat.getColor(context, R.color.color_33))
        }

        holder.setText(R.id.tv_start_time, data.parseTime())
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)

        val tvRemark = holder.bind<TextView>(R.id.tv_remark)
        // Rows are recycled, so the visible() branch is needed to bring back a remark view that an
        // earlier row hid.
        if (data.mark.isNullOrEmpty()) {
            tvRemark.gone()
        } else {
            tvRemark.visible()
            tvRemark.text = data.mark
        }
    }
}
