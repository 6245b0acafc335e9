/*
 * Holds relative endpoint paths for the special-car driver API as string constants, grouped by
 * prefix: sp/driver for home, overview and order reads, sp/driverOrder for driver trip steps, and
 * sp/userOrder for cancellation.
 */
package com.lantenex.jxycdriver.ui.special_car.net

object SPApi {
    /**
     * Being const val, each value is inlined where it is used and may appear in annotation
     * arguments.
     */
    const val HOME = "sp/driver/index"
    const val DRIVER_OVERVIEW = "sp/driver/overview"

    /** 响应订单 */
    const val RESPONSE_ORDER = "sp/driverOrder/responseOrder"

    const val GET_SERVICE_ORDER_INFO = "sp/driver/getServiceOrderList"
    const val GET_ORDER_INFO = "sp/driver/getOrderInfo"
    const val GET_ORDER_LIST = "sp/driver/getOrderList"

    /** 前往出发地 */
    const val TO_DEP_ADDRESS = "sp/driverOrder/toDepAddress"

    /** 到达出发地 */
    const val ARRIVE_DEP_ADDRESS = "sp/driverOrder/arriveDepAddress"

    /** 确认上车 */
    const val CONFIRM_ON_CAR = "sp/driverOrder/confirmOnCar"

    /** 开始行程 */
    const val BEGAN_TO_TRAVEL = "sp/driverOrder/beganToTravel"

    /** 完成行程 */
    const val COMPLETE_THE_TRAVEL = "sp/driverOrder/completeTheTravel"

    /** 取消订单 */
    const val CANCEL_ORDER = "sp/userOrder/cancelOrder"

    /** 计算取消费用 */
    const val IMPUTED_CANCEL_MONEY = "sp/userOrder/imputedCancelMoney"

    /** 绑定高德轨迹 **/
    const val BIND_AMAP_TRACK = "sp/driverOrder/bindAmapTrack"
}
