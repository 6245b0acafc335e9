/*
 * Reads the saved user id from the default MMKV store on every access, and can also be called as a
 * plain function.
 */
package com.lantenex.jxycdriver.ui.user

import com.tencent.mmkv.MMKV

object UserIdReader : () -> String? {
    val userId: String?
        get() = MMKV.defaultMMKV().decodeString("userId")

    override fun invoke(): String? {
        return userId
    }
}
