/*
 * Receives FaceHelper's extraction outcomes, called on its worker thread.
 */
package com.lantenex.jxycdriver.utils.face

import com.arcsoft.face.FaceFeature

interface FaceListener {
    fun onFail(e: Exception?)

    /**
     * 特征提取完成，失败时 feature 为 null；requestId 为人脸跟踪号
     */
    fun onFaceFeatureInfoGet(feature: FaceFeature?, requestId: Int?)
}
