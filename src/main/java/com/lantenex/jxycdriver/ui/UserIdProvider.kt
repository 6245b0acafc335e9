package com.lantenex.jxycdriver.ui

import com.tencent.mmkv.MMKV

/**
 * Provider for getting the current user ID from the default MMKV store
 */
class UserIdProvider : () -> String? {
    /**
     * Returns null when no "userId" has been stored in the default MMKV instance, so callers must
     * handle a missing user.
     */
    override fun invoke(): String? {
        val mmkv = MMKV.defaultMMKV()
        return mmkv.decodeString("userId")
    }
}
