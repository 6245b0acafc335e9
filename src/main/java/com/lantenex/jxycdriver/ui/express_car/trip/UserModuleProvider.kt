/*
 * Returns the userModule string stored in the default MMKV instance, or null when it is absent.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import com.tencent.mmkv.MMKV

object UserModuleProvider : () -> String? {
    override fun invoke(): String? {
        return MMKV.defaultMMKV().decodeString("userModule")
    }
}
