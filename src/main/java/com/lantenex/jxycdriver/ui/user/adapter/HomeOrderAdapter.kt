/*
 * Binds each TripOrder to a home-list row: the order type, a state label whose color depends on
 * the state code, and four label-and-value lines. Each of those lines starts with a fixed
 * five-character prefix. StringWrapper then colors the span from index 5 to the end with color_33,
 * so only the value after the prefix is recolored. The state label uses colorAccent for 0 and 1,
 * color_b0b for 2 and 20 to 22, and color_33 for any other code.
 */
package com.lantenex.jxycdriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.StringWrapper
import cn.kt.baselib.utils.TimeUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TripOrder

class HomeOrderAdapter(mData: ArrayList<TripOrder>) :
    HFRecyclerAdapter<TripOrder>(mData, R.layout.item_list_home_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: TripOrder) {
        holder.setText(R.id.tv_type, data.orderType)
        holder.bind<TextView>(R.id.tv_state).apply {
            this.text = data.getStateStr()
            // The branch for 2 and the branch for 20, 21, 22 set the same color, so changing one
            // does not change the other.
            when (data.state) {
                0, 1 -> {
                    setTextColor(
                        ContextCompat.getColor(
                            this@HomeOrderAdapter.context,
                            R.color.colorAccent
                        )
                    )
                }
                2 -> {
                    setTextColor(
                        ContextCompat.getColor(
                            this@HomeOrderAdapter.context,
                            R.color.color_b0b
                        )
                    )
                }
                20, 21, 22 -> {
                    setTextColor(
                        ContextCompat.getColor(
                            this@HomeOrderAdapter.context,
                            R.color.color_b0b
                        )
                    )
                }
                else -> {
                    setTextColor(
                        ContextCompat.getColor(
                            this@HomeOrderAdapter.context,
                            R.color.color_33
                        )
                    )
                }
            }
        }
        // Removes every occurrence of "市辖区" from the whole line, so the city names appear without
        // that suffix.
        val routeName = ("服务线路：" + data.depCity + "-" + data.destCity).replace("市辖区", "")
        holder.setText(
            R.id.tv_route_name, StringWrapper(routeName)
                .setColor(
                    context,
                    5,
                    routeName.length,
                    R.color.color_33
                ).build()
        )
        // The count is totalSeatNum minus seatNum, with a null counted as 0. For example, total 4
        // and seatNum 1 show 3.
        val peopleCount = "拼车人数：" + ((data.totalSeatNum ?: 0) - (data.seatNum ?: 0)) + "人"
        holder.setText(
            R.id.tv_people_count, StringWrapper(peopleCount).setColor(
                context,
                5,
                peopleCount.length,
                R.color.color_33
            ).build()
        )
        // A null or empty orderTime is not parsed and formats epoch 0 instead; any other value is
        // parsed and shown as month, day, hour and minute.
        val time = TimeUtils.formatTime(
            if (data.orderTime.isNullOrEmpty()) 0L else TimeUtils.parseTime(
                data.orderTime
            )
            , "MM月dd号 HH:mm"
        )
        val startTime = "首接时间：$time"
        holder.setText(
            R.id.tv_start_time, StringWrapper(startTime)
                .setColor(context, 5, startTime.length, R.color.color_33)
                .build()
        )
        // A null or empty depAddress leaves only the prefix, so the color span from 5 to length 5
        // covers nothing.
        val startAddress = "首接地址：" + (if (data.depAddress.isNullOrEmpty()) "" else data.depAddress)
        holder.setText(
            R.id.tv_start_address,
            StringWrapper(startAddress)
                .setColor(
                    context,
                    5,
                    startAddress.length,
                    R.color.color_33
                )
                .build()
        )
    }
}
