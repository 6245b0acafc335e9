/*
 * A plain View for the face-box layer; clearFaceInfo only asks the framework to redraw it.
 */
package com.lantenex.jxycdriver.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 盖在摄像头预览上的人脸框层
 */
class FaceRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun clearFaceInfo() {
        invalidate()
    }
}
