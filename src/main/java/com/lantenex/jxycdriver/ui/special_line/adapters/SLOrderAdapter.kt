/*
 * Binds trip orders into the rows of a header/footer-capable recycler adapter. Each row shows the
 * order's type, state, route, carpool count, first pickup time and address, and price. The state
 * sets the status colour and decides which of two action buttons appear and what they do. Taps are
 * passed to an optional Action listener; if none is set, they do nothing. The first action's
 * visibility is decided twice in onBind, and the seat check further down gives the final result.
 */
package com.lantenex.jxycdriver.ui.special_line.adapters

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.StringWrapper
import cn.kt.baselib.utils.TimeUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TripOrder
import org.jetbrains.anko.textColor

class SLOrderAdapter(mData:ArrayList<TripOrder>) : HFRecyclerAdapter<TripOrder>(mData, R.layout.sl_item_list_order) {

    /**
     * Read at click time rather than at bind time, so setting or replacing it also affects rows
     * that are already bound.
     */
    var action:Action?=null
    override fun onBind(holder: ViewHolder, position: Int, data: TripOrder) {
        holder.setText(R.id.tv_type, data.orderType)
        val tvState=holder.bind<TextView>(R.id.tv_state)
        val tvAction1=holder.bind<TextView>(R.id.tv_action1)
        val tvAction2 = holder.bind<TextView>(R.id.tv_action2)
        tvState.text=data.getStateStr()
        // Rows are recycled, so the first action is hidden and the second relabelled on every bind
        // before the state checks below change them.
        CommonUtils.gone(tvAction1)
        tvAction2.text="查看乘客"

        // state colour and label of the second action
        when(true){
            data.state==0->tvState.textColor = ContextCompat.getColor(context,R.color.colorAccent)

            data.state==1->tvState.textColor = ContextCompat.getColor(context,R.color.colorAccent)

            data.state==2->{
                tvState.textColor = ContextCompat.getColor(context,R.color.color_b0b)
                tvAction2.text="删除订单"

                if(data.seatNum?:0<data.totalSeatNum?:0 && !( data.isShopOrder==1)){
                    CommonUtils.visible(tvAction1)
                }else{
                    CommonUtils.gone(tvAction1)
                }

            }
            data.state==20||data.state==21||data.state==22->{
                tvState.textColor = ContextCompat.getColor(context,R.color.color_b0b)
                tvAction2.text="删除订单"


            }
            else->tvState.textColor = ContextCompat.getColor(context,R.color.color_33)
        }




        // Removes "市辖区" from the city names; the colour span starts at index 5, just after the
        // five-character label "服务线路：".
        val routeName = "服务线路：${data.depCity}-${data.destCity}".replace("市辖区","")
        holder.setText(R.id.tv_route_name, StringWrapper(routeName).setColor(context, 5, routeName.length, R.color.color_33).build())

        // The count is totalSeatNum minus seatNum, with null read as 0; for example, 4 and 1 show
        // "3人".
        holder.setText(R.id.tv_people_count, StringWrapper("拼车人数：${(data.totalSeatNum?:0)-(data.seatNum?:0)}人").setColor(context, 5, ("拼车人数：${(data.totalSeatNum?:0)-(data.seatNum?:0)}人").length, R.color.color_33).build())

        // An empty order time is not parsed and is formatted as time 0.
        val startTime = "首接时间：${TimeUtils.format(if (data.orderTime.isNullOrEmpty()) 0L else TimeUtils.parseTime(data.orderTime),"MM月dd号 HH:mm")}"
        holder.setText(R.id.tv_start_time, StringWrapper(startTime).setColor(context, 5, startTime.length, R.color.color_33).build())

        holder.setText(R.id.tv_start_address, StringWrapper("首接地址：${if (data.depAddress.isNullOrEmpty()) "" else data.depAddress}").setColor(context, 5, ("首接地址：${if (data.depAddress.isNullOrEmpty()) "" else data.depAddress}").length, R.color.color_33).build())

        holder.setText(R.id.tv_price, "${CommonUtils.formatNumber(data.money)}元")

        // with booked seats, the first action is shown only for non-shop orders in state 2
        if((data.seatNum?:0)>0){

            if(data.isShopOrder==1 || data.state!=2){
                CommonUtils.gone(tvAction1)
            }else{
                CommonUtils.visible(tvAction1)
            }
        }else{
            CommonUtils.gone(tvAction1)
        }

        // Listeners are set again on each bind, so a recycled view acts on the order of its
        // current row.
        tvAction1.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                action?.goSubsidy(data)
            }
        })
        tvAction2.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The states that relabelled the second action as delete send the tap to delete;
                // all other states go to goPassenger.
                if(data.state==2 || data.state==20||data.state==21||data.state==22)
                action?.delete(data)
                else{
                    action?.goPassenger(data)
                }
            }

        })
    }

    /**
     * The adapter only calls these; the implementer does the navigation and deletion.
     */
    interface Action{
        fun goPassenger(order: TripOrder)

        fun delete(order: TripOrder)

        fun goSubsidy(order: TripOrder)
    }
}
