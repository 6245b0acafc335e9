/*
 * Reads the saved user module from the default MMKV store on every access, and can also be called
 * as a plain function.
 */
package com.lantenex.jxycdriver.ui.user

import com.tencent.mmkv.MMKV

object UserModuleReader : () -> String? {
    val userModule: String?
        get() = MMKV.defaultMMKV().decodeString("userModule")

    override fun invoke(): String? {
        return userModule
    }
}
