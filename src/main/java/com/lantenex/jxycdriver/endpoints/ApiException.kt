package com.lantenex.jxycdriver.endpoints

/**
 * 带错误码的请求异常
 */
class ApiException(val code: Int, val msg: String) : Exception(msg)
