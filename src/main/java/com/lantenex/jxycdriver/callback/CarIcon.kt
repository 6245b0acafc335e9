/*
 * Chooses the car icon drawable: a stored MMKV "userModule" of "3" gives chuzuche, anything else
 * (missing included) gives car_icon.
 */
package com.lantenex.jxycdriver.callback

import com.lantenex.jxycdriver.R
import com.tencent.mmkv.MMKV

fun getCarIcon(): Int {
    return when (MMKV.defaultMMKV().decodeString("userModule", "")) {
        "3" -> {
            R.mipmap.chuzuche
        }
        else -> {
            R.mipmap.car_icon
        }
    }
}
