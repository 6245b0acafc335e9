/*
 * Reads the saved user type from the default MMKV store on every access, and can also be called as
 * a plain function.
 */
package com.lantenex.jxycdriver.ui.user

import com.tencent.mmkv.MMKV

object UserTypeReader : () -> String? {
    val userType: String?
        get() = MMKV.defaultMMKV().decodeString("userType")

    override fun invoke(): String? {
        return userType
    }
}
