/*
 * Holds the request path strings for the taxi driver side. Each one is relative, with no host and
 * no leading slash, so whatever sends the request has to join it to a base address first.
 */
package com.lantenex.jxycdriver.ui.taxi.api

object TCApi {
    const val HOME = "tc/driver/index"
    const val DRIVER_OVERVIEW = "tc/driver/overview"
    const val RESPONSE_ORDER = "tc/driverOrder/responseOrder"
    const val GET_SERVICE_ORDER_INFO = "tc/driver/getServiceOrderList"
    const val GET_ORDER_INFO = "tc/driver/getOrderInfo"
    const val GET_ORDER_LIST = "tc/driver/getOrderList"
    const val TO_DEP_ADDRESS = "tc/driverOrder/toDepAddress"
    const val ARRIVE_DEP_ADDRESS = "tc/driverOrder/arriveDepAddress"
    const val CONFIRM_ON_CAR = "tc/driverOrder/confirmOnCar"
    const val BEGAN_TO_TRAVEL = "tc/driverOrder/beganToTravel"
    const val COMPLETE_THE_TRAVEL = "tc/driverOrder/completeTheTravel"
    /**
     * Unlike the other paths, which sit under the driver or driverOrder groups, these two sit
     * under the userOrder group.
     */
    const val CANCEL_ORDER = "tc/userOrder/cancelOrder"
    const val IMPUTED_CANCEL_MONEY = "tc/userOrder/imputedCancelMoney"
    const val BIND_AMAP_TRACK = "tc/driverOrder/bindAmapTrack"

}
