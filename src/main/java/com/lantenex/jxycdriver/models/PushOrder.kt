/*
 * Carries one pushed order's trip, place and fee details as a Serializable value. Only orderId
 * sits in the constructor, so data-class equals, hashCode, toString and copy consider orderId
 * alone.
 */
package com.lantenex.jxycdriver.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PushOrder(
    val orderId: String? = ""
) : Serializable {
    val orderType: String? = ""
    val orderTime: String? = ""
    val depAddress: String? = ""
    val destAddress: String? = ""
    val parentOrderId: String? = ""
    val distance: Double? = 0.0
    val depLon: Double? = 0.0
    val depLat: Double? = 0.0
    val destLon: Double? = 0.0
    val destLat: Double? = 0.0
    val peopleNum: Int? = 0
    val isAppointmentOrder: Int? = 0
    val money: Double? = 0.0
    val appointmentServiceFee: Double? = 0.0
    val appointmentServiceKm: Double? = 0.0
    val appointmentServiceDiscountFee: Double? = 0.0
    val redPacketFee: Double? = 0.0
    /**
     * Gson maps the JSON key "mark" onto remark.
     */
    @SerializedName("mark")
    val remark: String? = ""
}
