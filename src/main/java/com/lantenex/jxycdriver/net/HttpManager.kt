/*
 * Both properties read ApiEndpoints.service on every access, so ApiEndpoints.init must have run
 * first.
 */
package com.lantenex.jxycdriver.net

import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ApiService

/**
 * 接口服务，与 ApiEndpoints 是同一个
 */
object HttpManager {
    val api: ApiService
        get() = ApiEndpoints.service

    val apiService: ApiService
        get() = ApiEndpoints.service
}
