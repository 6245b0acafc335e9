package com.lantenex.jxycdriver.ui.special_car.order

import com.tencent.mmkv.MMKV

/**
 * Returns the userModule string from default MMKV, or null when it is absent.
 */
object UserModuleGetter: ()->String? {
    override fun invoke(): String? {
        return MMKV.defaultMMKV().decodeString("userModule")
    }

}
