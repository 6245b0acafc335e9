/*
 * Keeps the Application handed to init; only init can set it, and reading app before then throws.
 */
package cn.kt.baselib

import android.app.Application

/**
 * 保存 Application，供工具类使用
 */
object Utils {
    lateinit var app: Application
        private set

    @JvmStatic
    fun init(application: Application) {
        app = application
    }
}
