package com.lantenex.jxycdriver.models

/**
 * 应用设置项（如司机协议地址）
 */
data class AppSetting(val keyStr: String? = "", val valueStr: String? = "")
