/*
 * Holds a driver's profile, account and vehicle data as a Gson-mapped model; every field is
 * nullable and starts as an empty string, zero or an empty list.
 */
package com.lantenex.jxycdriver.models

import com.google.gson.annotations.SerializedName
import com.lantenex.jxycdriver.ui.common.ServiceModule

/**
 * Gson fills id from the JSON key driverId; the other fields use their own names as keys.
 */
data class User(@SerializedName("driverId") val id: String? = "") {
    var balance: Double? = 0.0

    var avatar: String? = ""

    var bankName: String? = ""

    var cancelRate: Double? = 0.0

    var cardNo: String? = ""

    var driverName: String? = ""

    var driverType: String? = ""

    var gender: String? = ""

    var idCard: String? = ""

    var operatorName: String? = ""

    var orderCount: String? = ""
    
    var ownerName: String? = ""
    var showId: String? = ""

    var areaNo: String? = ""

    var easemobId: String? = ""

    var easemobPwd: String? = ""

    var phone: String? = ""

    var faceRecognitionUrl: String? = ""

    var vehicleColor: String? = ""

    var vehicleNo: String? = ""

    var brand: String? = ""
    var model: String? = ""

    /**
     * Starts as an empty list, not null.
     */
    var serviceModuleList: ArrayList<ServiceModule>? = arrayListOf()
}
