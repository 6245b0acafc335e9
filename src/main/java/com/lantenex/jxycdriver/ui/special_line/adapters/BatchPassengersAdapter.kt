/*
 * Binds Order rows into a passenger list showing avatar, name, time with seat count, route and
 * price. Unless type is 1, each row also has a select toggle. The toggle flips the order's
 * isSelected flag, redraws the list, and passes the click to the item listener.
 */
package com.lantenex.jxycdriver.ui.special_line.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order

/**
 * type defaults to 0, which shows the select toggle. Only the value 1 hides it.
 */
class BatchPassengersAdapter(mData: ArrayList<Order>, val type: Int = 0) :
        HFRecyclerAdapter<Order>(mData, R.layout.item_batch_passenger) {
    override fun onBind(holder: ViewHolder, position: Int, mBean: Order) {
        val selectView : TextView = holder.bind(R.id.tv_select)
        // Type 1 hides the selection toggle
        if (type == 1) {
            selectView.hide()
        } else {
            selectView.show()
            selectView.isSelected = mBean.isSelected
            // The model flag is flipped first and the whole list is rebound, so the listener
            // already sees the new isSelected value. position is the one captured when the row was
            // bound.
            selectView.setOnClickListener {
                mBean.isSelected = !mBean.isSelected
                notifyDataSetChanged()
                mOnItemClickListener?.onItemClick(it, position)
            }
        }
        holder.setImageURI(R.id.headView, mBean.avatar)
        holder.setText(R.id.tv_name, mBean.nickName)
        // For example, the parsed time followed by "2人乘车" when ridingNum is 2.
        holder.setText(R.id.tv_time, "${mBean.parseTime()} ${mBean.ridingNum}人乘车")
        holder.setText(R.id.tv_start_address, mBean.depAddress)
        holder.setText(R.id.tv_end_address, mBean.destAddress)
        // The money value is formatted with formatMoney and given the 元 suffix.
        holder.setText(R.id.tv_price, "${mBean.money.formatMoney()}元")
    }

}
