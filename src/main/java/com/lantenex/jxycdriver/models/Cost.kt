package com.lantenex.jxycdriver.models

/**
 * 线路的一种服务及其价格
 */
data class Cost(val serviceType: String? = "", val cost: String? = "")
