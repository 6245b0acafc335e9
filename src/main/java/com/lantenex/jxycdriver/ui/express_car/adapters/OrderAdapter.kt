/*
 * Binds each Order into an item_list_order row: a type label, state text, start time, addresses,
 * and a remark that is shown only when there is one.
 */
package com.lantenex.jxycdriver.ui.express_car.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order

class OrderAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val type = data.name()
        val appointmentOrder = data.isAppointmentOrder
        // Only isAppointmentOrder == 1 appends "预约" to name(); 0 or any other value shows the name
        // alone.
        val name = if (appointmentOrder==1) type+"预约" else type
        holder.setText(R.id.tv_type, name)
        val tv_state = holder.bind<TextView>(R.id.tv_state)
        tv_state.text = data.stateStr()
        holder.setText(R.id.tv_start_time, data.parseTime())
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        val tv_remark = holder.bind<TextView>(R.id.tv_remark)
        // A null or empty mark hides the remark view. Both branches set visibility, so a recycled
        // row doesn't keep the previous order's remark visible.
        if (data.mark.isNullOrEmpty()) {
            CommonUtils.hideView(tv_remark)
        }else {
            CommonUtils.showView(tv_remark)
            tv_remark.text=data.mark
        }

    }
}
