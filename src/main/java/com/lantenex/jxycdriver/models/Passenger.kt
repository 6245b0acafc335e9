/*
 * Equality uses avatar and nickName; isSelected lies outside the data-class equals.
 */
package com.lantenex.jxycdriver.models

data class Passenger(val avatar: String? = "", val nickName: String? = "") {
    var isSelected: Boolean = false
}
