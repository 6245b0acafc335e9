/*
 * Holds relative request paths as compile-time constants, so callers share one string per
 * endpoint. Paths fall under three prefixes: "jxycdriver/home/", "sb/userOrder/" and
 * "driverOrder/". The driverOrder paths run in trip order, from responding through arrival,
 * boarding and travel to completion or stopping.
 */
package com.lantenex.jxycdriver.ui.special_line.net

object SLApi {
    const val HOME = "jxycdriver/home/index"
    const val IMPUTED_CANCEL_MONEY = "sb/userOrder/imputedCancelMoney"

    const val GET_ORDER_INFO = "jxycdriver/home/getOrderInfo"
    const val GET_SERVICE_ORDER_INFO = "jxycdriver/home/getServiceOrderList"
    const val CANCEL_ORDER = "sb/userOrder/cancelOrder"

    // 查询订单列表
    const val GET_ORDER_LIST = "jxycdriver/home/getOrderList"
    // 应答接口
    const val RESPONSE_ORDER = "driverOrder/responseOrder"
    // 司机前往出发地
    const val TO_DEP_ADDRESS = "driverOrder/toDepAddress"
    // 司机到达出发地
    const val ARRIVE_DEP_ADDRESS = "driverOrder/arriveDepAddress"
    // 确认已上车
    const val CONFIRM_ON_CAR = "driverOrder/confirmOnCar"
    // 开始行程
    const val BEGAN_TO_TRAVEL = "driverOrder/beganToTravel"
    // 完成行程
    const val COMPLETE_THE_TRAVEL = "driverOrder/completeTheTravel"
    // 终止订单
    const val STOP_ORDER = "driverOrder/stopOrder"
    // 批量完成订单
    const val COMPLETE_TRAVEL_BATCH = "driverOrder/completeTheTravelBatch"
}
