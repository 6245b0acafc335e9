/*
 * Supplies the user id stored under "userId" in the default MMKV instance, also callable as a
 * function.
 */
package com.lantenex.jxycdriver.ui.special_car.dialog

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {
    override fun invoke(): String? {
        return getUserId()
    }
    fun getUserId(): String?{
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
