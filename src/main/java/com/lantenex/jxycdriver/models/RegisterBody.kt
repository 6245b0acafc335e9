/*
 * Holds a driver's registration form as mutable string fields, all starting empty, and turns them
 * into string maps for a request. toMap builds the base map and renames some keys: company is sent
 * as operatorId and idCardBack as idCardReverse. toMapWithVehicle adds the vehicle entries to that
 * same map.
 */
package com.lantenex.jxycdriver.models

import cn.kt.baselib.utils.CommonUtils
import java.io.Serializable

/**
 * Only phone is a constructor property, so the data class equals, hashCode, copy and toString use
 * phone alone and ignore every body field.
 */
data class RegisterBody(
    var phone:String=""
):Serializable{
    var areaNo=""
    var driverType=""
    var code=""
    var cityId=""
    var company=""
    var driverPwd=""
    var driverName=""
    var gender=""
    var idCard=""
    var licenseDate=""
    var vehicleNo=""
    var vehicleColor=""
    var serviceModuleIds=""
    var serviceLineIds=""
    var modelId=""
    var licenseImg=""
    var insuranceImg=""
    var drivingCertificateImg=""
    var idCardFront=""
    var idCardBack=""
    var checkDate=""
    var certificateImg=""
    var carImg=""
    var faceRecognitionUrl=""
    var postServiceCertImg=""

    //The password is encoded before it is sent
    fun toMap()= mutableMapOf(
        "phone"  to phone ,
        "areaNo" to areaNo,
        "code" to code,
        "driverPwd" to CommonUtils.encrypt(driverPwd),
        "driverType" to driverType,
        "cityId" to cityId,
        "driverName" to driverName,
        "gender" to gender,
        "idCard" to idCard,
        "idCardFront" to idCardFront,
        "idCardReverse" to idCardBack,
        "licenseDate" to licenseDate,
        "licenseImg" to licenseImg,
        "certificateImg" to certificateImg,
        "operatorId" to company,
        "serviceModuleIds" to serviceModuleIds,
        "faceRecognitionUrl" to faceRecognitionUrl,
        "postServiceCertImg" to postServiceCertImg
    )
    //Registration fields plus the vehicle data
    fun toMapWithVehicle()= toMap().also {
        // An empty serviceLineIds leaves its key out entirely, while the vehicle keys below are
        // always written, even when empty.
        if (serviceLineIds.isNotEmpty()){
            it["serviceLineIds"]=serviceLineIds
        }
        it["drivingCertificateImg"]=drivingCertificateImg
        it["insuranceImg"]=insuranceImg
        it["modelId"]=modelId
        it["vehicleColor"]=vehicleColor
        it["vehicleNo"]=vehicleNo
        it["carImg"]=carImg
        it["checkDate"]=checkDate
    }
}
