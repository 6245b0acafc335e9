/*
 * Binds each Order into an item_list_order2 row the way OrderAdapter does, and also colours the
 * state text from data.state; the remark is hidden when empty.
 */
package com.lantenex.jxycdriver.ui.express_car.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import org.jetbrains.anko.textColor

class OrderAdapter2(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order2) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val type = data.name()
        val appointmentOrder = data.isAppointmentOrder
        // Only isAppointmentOrder == 1 adds the "预约" suffix; other values leave name() unchanged.
        val name = if (appointmentOrder==1) type+"预约" else type
        holder.setText(R.id.tv_type, name)
        val tv_state = holder.bind<TextView>(R.id.tv_state)
        tv_state.text = data.stateStr()
        // state colour: 2..7 accent, 8, 9, 15, 20..22 grey, others dark
        when (data.state) {
            // The four accent branches, for states 2 to 7, resolve to the same colour.
            2 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
            3, 4 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
            5 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
            6, 7 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.colorAccent)
            }
            8, 9 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            }
            // For example, state 21 matches this branch and gets color_b0b, like states 8 and 9.
            15, 20, 21, 22 -> {
                tv_state.textColor = ContextCompat.getColor(context, R.color.color_b0b)
            }
            else -> {
                // Every unlisted state falls here, for example 1, 10 or 16. Since each branch
                // assigns textColor, a recycled row never keeps an older colour.
                tv_state.textColor = ContextCompat.getColor(context, R.color.color_33)
            }
        }
        holder.setText(R.id.tv_start_time, data.parseTime())
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        val tv_remark = holder.bind<TextView>(R.id.tv_remark)
        // A null or empty mark hides the remark. The else branch both shows the view and sets the
        // text, so a recycled row is reset either way.
        if (data.mark.isNullOrEmpty()) {
            CommonUtils.hideView(tv_remark)
        }else {
            CommonUtils.showView(tv_remark)
            tv_remark.text=data.mark
        }

    }
}
