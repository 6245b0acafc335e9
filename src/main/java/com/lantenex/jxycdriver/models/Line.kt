/*
 * Equality and hashing use lineId only, since the other fields sit outside the constructor.
 */
package com.lantenex.jxycdriver.models

/**
 * 服务线路，serviceState 为 1 表示服务中
 */
data class Line(val lineId: String? = "") {
    var name: String? = ""
    var depCity: String? = ""
    var destCity: String? = ""
    var costList: ArrayList<Cost>? = ArrayList()
    var serviceState: Int = 0
    var isSelected: Boolean = false
}
