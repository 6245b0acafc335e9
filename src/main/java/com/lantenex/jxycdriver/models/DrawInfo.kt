package com.lantenex.jxycdriver.models

import android.graphics.Rect

/**
 * 要画的人脸框及其文字
 */
data class DrawInfo(val rect: Rect, val sex: Int, val age: Int, val liveness: Int, val name: String)
