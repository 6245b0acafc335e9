/*
 * Binds each passenger Order to a row with avatar, nickname, time and rider count, departure and
 * destination addresses, and the fare.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order

class PassengerAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_passenger) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setImageURI(R.id.headView, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)
        // Joins the parseTime() result with the number of riders, separated by a space.
        holder.setText(R.id.tv_time, data.parseTime() + " " + data.ridingNum + "人乘车")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        // The fare goes through formatNumber and is followed by the yuan suffix, with no currency
        // sign in front.
        holder.setText(R.id.tv_price, CommonUtils.formatNumber(data.money)+ "元")
    }


}
