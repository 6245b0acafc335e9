package com.lantenex.jxycdriver.callback

/**
 * 文字颜色与字号（RichText 使用）
 */
data class Attribute(val color: Int, val size: Int)
