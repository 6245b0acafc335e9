/*
 * Holds preview and canvas sizes, camera id, mirroring, and a display orientation that
 * setCameraDisplayOrientation can replace after construction.
 */
package com.lantenex.jxycdriver.callback

/**
 * 预览与显示区域的尺寸和方向，用于把人脸框从预览坐标换算到显示坐标
 */
class DrawHelper(val previewWidth: Int, val previewHeight: Int, val canvasWidth: Int, val canvasHeight: Int,
                 private var displayOrientation: Int, val cameraId: Int, val isMirror: Boolean) {

    fun setCameraDisplayOrientation(orientation: Int) {
        displayOrientation = orientation
    }
}
