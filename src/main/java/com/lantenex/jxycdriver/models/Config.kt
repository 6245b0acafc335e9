/*
 * Parsed from the saved "config" JSON by ApiEndpoints.init at startup.
 */
package com.lantenex.jxycdriver.models

/**
 * 请求地址设置：接口地址 baseUrl，socket 地址 host 与端口 port
 */
data class Config(val host: String) {
    var baseUrl: String = ""
    var port: Int = 0
}
