/*
 * Supplies the "userModule" string from default MMKV, or null.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import com.tencent.mmkv.MMKV

internal object UserModuleProvider : () -> String? {

    override fun invoke(): String? = MMKV.defaultMMKV().decodeString("userModule")

}
