package com.lantenex.jxycdriver.models

/**
 * 贡献分记录
 */
data class ContributionRecord(val title: String, val createTime: String, val score: Float)
