/*
 * A serializable order record whose JSON keys map to its properties (id explicitly through
 * SerializedName), covering pickup and destination points, passenger contact, fare breakdown and a
 * numeric state. Three helpers turn raw fields into display text: parseTime labels ridingTime
 * relative to today, stateStr maps state to a status label, and name picks a service label from a
 * value stored in MMKV.
 */
package com.lantenex.jxycdriver.models

import cn.kt.baselib.utils.TimeUtils
import com.google.gson.annotations.SerializedName
import com.lantenex.jxycdriver.ui.common.ServiceModule
import com.tencent.mmkv.MMKV
import java.io.Serializable
import java.util.Calendar

data class Order constructor(
 @SerializedName("id") val id:String?=""
 ):ServiceModule, Serializable{

 val couponMoney:Double?=0.0

 /**取消费用*/
 val cancelMoney:Double?=0.0

 /**提交时间*/
 val createTime:String?=""

 /**	订单id*/
 val orderId:String?=""

 /**	上车地址*/
 var depAddress:String?=""

 /**	上车纬度*/
 var depLat:Double?=0.0

 /**	上车经度*/
 var depLon:Double?=0.0

 /**	目的地  不一定有*/
 var destAddress:String?=""

 /**	目的纬度 不一定有*/
 var destLat:Double?=0.0

 /**	目的经度  不一定有*/
 var destLon:Double?=0.0

 /**	是否有上车点*/
 val isDepPoint:Int?=0

 /**	是否有目标点*/
 val isDestPoint:Int?=0

 /**	是否评价*/
 val isEvaluate:Int?=0

 /**	联系人*/
 val linkman:String?=""

 /**	联系电话*/
 val linkphone:String?=""

 /**	订单结束时间*/
 val endTravelTime:String?=""

 /**	订单费用*/
 var money:Double?=0.0

 /**	订单服务费*/
 var serviceFee:Double?=0.0

 /**	司机id*/
 val driverId:String?=""

 /**	乘客id*/
 var userId:String?=""

 /**	乘客环信id*/
 var easemobId:String?=""

 /**	昵称*/
 val nickName:String?=""

 /**	性别*/
 val gender:String?=""

 /**	乘客秘钥*/
 var secretPhone:String?=""

 /**	乘客手机*/
 val phone:String?=""

 /**	头像*/
 var avatar:String?=""

 /**	订单号*/
 var orderNo:String?=""

 /**	备注*/
 val mark:String?=""

 /**	支付金额*/
 val payMoney:Double?=0.0

 /**	支付类型*/
 val payType:Int?=0

 /**	预约人数*/
 var ridingNum:String?=""

 /**	预约时间*/
 var ridingTime:String?=""

 /**	怠速等待时间*/
 var waitTimeDriver:String?=""

 /**	预约迟到时间*/
 val ridingTimeLate:String?=""

 val serviceName:String?=""

 /**	服务线路编号*/
 val serviceLineId:String?=""

 /**	服务类型编号*/
 val serviceTypeId:String?=""

 /**	超时时长*/
 val orderCount:String?=""

 /**	超里程数*/
 val orderKm:Double?=0.0

 /**	起步价*/
 val startFee:Double?=0.0

 /**	计费总金额*/
 val orderFee:Double?=0.0

 /**	超出起步里程费用*/
 val orderLongFee:Double?=0.0

 /**	起步里程数*/
 val orderLongKm:Double?=0.0

 /**	超里程夜间附加费*/
 val orderNightKmFee:Double?=0.0

 /**	夜间超时费*/
 val orderNightTimeFee:Double?=0.0

 /**	超时费用*/
 val orderTimeFee:Double?=0.0

 /**	超时时间*/
 val orderTimeMin:String?="0"

 /**	等待费用*/
 val orderWaitFee:Double?=0.0

 /**	等待时长*/
 val orderWaitMin:String?="0"

 /**	低速等待收费标准*/
 val lowStartFee:Double?=0.0

 /**	发送给乘客信息*/
 val reason:String?=""

 /**	发送给乘客信息*/
 val reasonMark:String?=""

 /**订单状态，见 stateStr()*/
 var state:Int?=0

 /**普通订单  0  不是预约单  1 是预约单*/
 var isAppointmentOrder:Int?=0

 /**预约单服务费*/
 val appointmentServiceFee:Double?=0.0

 /**预约单服务里程*/
 val appointmentServiceKm:Double?=0.0

 val appointmentServiceFeeDiscount:Double?=0.0

 val appointmentServiceDiscountFee:Double?=0.0
 /**红包金额 */
 val redPacketFee:Double?=0.0

 /**
  * Mutable selection flag that starts false for every new instance and is toggled locally.
  */
 var isSelected:Boolean = false

 /**
  * Compares only the yyyy-MM-dd part of ridingTime with today, tomorrow and the day after; a match
  * gets a relative prefix plus month, day and time, otherwise the full date and time are returned.
  */
 fun parseTime():String{
  val mDateStr = TimeUtils.parseDate(ridingTime, "yyyy-MM-dd HH:mm")
  val calendar = Calendar.getInstance()
  val today = calendar.timeInMillis
  val day = calendar.get(Calendar.DAY_OF_MONTH)
  // Calendar is lenient by default, so on the last day of a month day + 1 rolls over to the 1st of
  // the next month instead of failing.
  calendar.set(Calendar.DAY_OF_MONTH, day + 1)
  val tomorrow = calendar.timeInMillis
  // Adds a second day after tomorrow, so thedayafter is two days from now.
  calendar.add(Calendar.DAY_OF_MONTH, 1)
  val thedayafter = calendar.timeInMillis

  val date = TimeUtils.formatDate(mDateStr, "yyyy-MM-dd")

  if (date == TimeUtils.formatDate(today, "yyyy-MM-dd"))
   return "今天 " + TimeUtils.formatDate(mDateStr, "MM月dd日 HH:mm")
  else if (date == TimeUtils.formatDate(tomorrow, "yyyy-MM-dd"))
   return "明天 " + TimeUtils.formatDate(mDateStr, "MM月dd日 HH:mm")
  else if (date == TimeUtils.formatDate(thedayafter, "yyyy-MM-dd"))
   return "后天 " + TimeUtils.formatDate(mDateStr, "MM月dd日 HH:mm")
  else
   return TimeUtils.formatDate(mDateStr, "yyyy-MM-dd HH:mm")

 }

 /**
  * Several codes share a label, for example 0 and 2 both mean waiting for a response, and 15, 20,
  * 21 and 22 all mean cancelled; unlisted codes, including 1 and a null state, yield an empty
  * string.
  */
 fun stateStr():String{
  return when (state) {
   0,2 -> {
    "等待应答"
   }
   3 -> {
    "等待服务"
   }

   4->"去接乘客"
   5->"等候乘客"
   6,7->"服务中"
   8->"乘客待付款"
   9->"已完成"
   15,20,21,22 ->"已取消"
   else->""
  }

 }

 override fun name(): String {
  // Reads the stored module code, defaulting to an empty string; codes other than "1", "2" and
  // "4", including a missing value, fall through to the taxi label.
  val userModule = MMKV.defaultMMKV().decodeString("userModule", "")
  when(userModule){
   "1"->return "专线车"
   "2"->return "快车"
   "4"->return "专车"
  }
  return "出租车"
 }
}
