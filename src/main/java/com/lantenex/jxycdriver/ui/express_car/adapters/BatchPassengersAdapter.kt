/*
 * Binds each Order into an item_batch_passenger row with avatar, name, time plus rider count,
 * departure and destination addresses, and price, and shows a selection toggle unless type is 1.
 */
package com.lantenex.jxycdriver.ui.express_car.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order

class BatchPassengersAdapter(mData: ArrayList<Order>,val type: Int = 0) : HFRecyclerAdapter<Order>(mData, R.layout.item_batch_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val tv_select = holder.bind<TextView>(R.id.tv_select)
        // type 1 hides the selection toggle
        if (type==1) {
            CommonUtils.hideView(tv_select)
        }else {
            CommonUtils.showView(tv_select)
            // The toggle's state is set from the order's own isSelected flag on every bind, so a
            // recycled row never keeps the previous row's selection.
            tv_select.isSelected = data.isSelected
            tv_select.setOnClickListener {
                // The flag is flipped on the Order in the data list, and notifyDataSetChanged then
                // rebinds every row from it; the listener runs after that and sees the new flag.
                data.isSelected = !data.isSelected
                notifyDataSetChanged()
                mOnItemClickListener?.onItemClick(it, position)
            }
        }
        holder.setImageURI(R.id.headView, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)
        // ridingNum follows the formatted time after a space, so a count of 3 shows as the time, a
        // space, then "3人乘车".
        holder.setText(R.id.tv_time, data.parseTime()+" "+data.ridingNum+"人乘车")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.setText(R.id.tv_price, CommonUtils.formatMoney(data.money) + "元")

    }
}
