package com.lantenex.jxycdriver.models

import com.arcsoft.face.FaceInfo

/**
 * 预览帧中检测到的人脸及其跟踪号
 */
data class FacePreviewInfo(val faceInfo: FaceInfo, val trackId: Int)
