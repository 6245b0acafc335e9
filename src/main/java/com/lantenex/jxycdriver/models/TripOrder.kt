/*
 * Gson-mapped, serializable trip record that groups child orders under one parent order, reports
 * the lowest child state and turns its own state code into a display label.
 */
package com.lantenex.jxycdriver.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TripOrder(
    @SerializedName("parentOrderId")
    val id: String? = ""
): Serializable {
    val parentOrderNo: String? = ""
    var parentOrderState: Int? = 0     //  总状态：0待服务1服务中2已完成
    var state: Int? = 0     //  总状态：0待服务1服务中2已完成
    val money: Double? = 0.0

    val totalSeatNum: Int? = 0    //总座位
    val seatNum: Int? = 0         //子订单座位

    val isShopOrder: Int? = 0//是否商城订单 ：0否，1多订单是（多拼单）

    val depAddress: String? = ""                         //出发地
    val orderTime: String? = ""                         //下单日期
    /**
     * Filled from the JSON key endTravelTime.
     */
    @SerializedName("endTravelTime")
    val finishTime: String? = ""                         //行程完成日期
    val depCity: String? = ""                         //出发城市
    val destCity: String? = ""                         //目的地
    val orderType: String? = ""                         //行程类型

    var orderList: ArrayList<Order>? = ArrayList()

    fun childState(): Int {
        // Picks the child with the smallest state, counting a null state as 0; a null or empty
        // list gives 0, so states 1 and 2 give 1.
        return orderList?.minByOrNull { it.state ?: 0 }?.state ?: 0
    }

    fun getStateStr() : String{
        // Codes 0 and 10 share the pending label and 20–22 the cancelled label; null or any other
        // code gives an empty string.
        when (state) {
            0 -> {
                return "待服务"
            }
            1 -> {
                return "服务中"
            }
            2 -> {
                return "已完成"
            }
            10 -> {
                return "待服务"
            }
            20,21,22 -> {
                return "已取消"
            }
            else -> {
                return ""
            }
        }

    }
}
