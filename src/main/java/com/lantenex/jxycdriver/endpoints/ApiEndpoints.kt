/*
 * Loads the saved address settings once and builds the single Retrofit service that every request
 * goes through. service, apiService, api and HttpManager all return that same instance. init must
 * run before any of them is read, because service is lateinit and throws until it is set.
 */
package com.lantenex.jxycdriver.endpoints

import com.google.gson.Gson
import com.lantenex.jxycdriver.models.Config
import com.tencent.mmkv.MMKV
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 接口与 socket 地址。地址取自 MMKV "config"（设置请求地址页面保存），没有时用默认地址；
 * 在应用启动时读取，所以修改后重启生效。
 */
object ApiEndpoints {
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8088/"
    private const val DEFAULT_SOCKET_SERVER = "127.0.0.1"
    private const val DEFAULT_SOCKET_PORT = 8089

    var baseUrl: String = DEFAULT_BASE_URL
        private set
    var socketServer: String = DEFAULT_SOCKET_SERVER
        private set
    var socketPort: Int = DEFAULT_SOCKET_PORT
        private set

    /** 公告详情页 */
    val noticeUrl: String
        get() = baseUrl + "notice/"

    lateinit var service: ApiService
        private set

    val apiService: ApiService
        get() = service

    val api: ApiService
        get() = service

    /**
     * 读取地址设置并建立接口服务
     */
    fun init() {
        // A missing or empty "config" entry leaves every address at its default.
        val json = MMKV.defaultMMKV().decodeString("config")
        val config = if (json.isNullOrEmpty()) null else Gson().fromJson(json, Config::class.java)
        // Retrofit rejects a base URL without a trailing slash, so one is added: a saved value
        // ending in "api" becomes "api/".
        baseUrl = config?.baseUrl?.let { if (it.endsWith("/")) it else "$it/" } ?: DEFAULT_BASE_URL
        socketServer = config?.host ?: DEFAULT_SOCKET_SERVER
        socketPort = config?.port ?: DEFAULT_SOCKET_PORT
        service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
    }
}
