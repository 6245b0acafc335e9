/*
 * Finds faces in camera preview frames with a FaceEngine and extracts their features in the
 * background. onPreviewFrame runs detection on the caller's thread and numbers each face from a
 * starting track id. The caller then hands a frame, a face and its id to requestFaceFeature, whose
 * single worker thread reports each result to the FaceListener in the order submitted. release()
 * stops that worker, and execute then rejects any further request.
 */
package com.lantenex.jxycdriver.utils.face

import android.hardware.Camera
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.lantenex.jxycdriver.models.FacePreviewInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 预览帧人脸检测与特征提取：检测在调用线程，特征提取在后台线程，结果交给 FaceListener
 */
class FaceHelper private constructor(builder: FaceHelperBuilder) {
    private val faceEngine = builder.faceEngine
    private val maxDetectNum = builder.maxDetectNum
    private val previewSize = builder.previewSize
    private val faceListener = builder.faceListener
    private var currentTrackId = builder.currentTrackId
    private val names = HashMap<Int, String>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 检测一帧 NV21 数据中的人脸，跟踪号 = 起始跟踪号 + 人脸在本帧中的序号
     */
    fun onPreviewFrame(nv21: ByteArray): List<FacePreviewInfo>? {
        val engine = faceEngine ?: return null
        val size = previewSize ?: return null
        val faces = ArrayList<FaceInfo>()
        // Null means no engine, no preview size or a detection error code; a frame without faces
        // gives an empty list instead.
        if (engine.detectFaces(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faces) != ErrorInfo.MOK) return null
        // Example: start id 5, maxDetectNum 2 and three faces found give ids 5 and 6, and the
        // third face is dropped. A negative maxDetectNum makes take throw.
        return faces.take(maxDetectNum).mapIndexed { index, face -> FacePreviewInfo(face, currentTrackId + index) }
    }

    fun getName(trackId: Int): String? = names[trackId]

    fun requestFaceFeature(nv21: ByteArray, faceInfo: FaceInfo, width: Int, height: Int, format: Int, trackId: Int) {
        val engine = faceEngine ?: return
        // nv21 is read later, on the worker thread, so the caller must not change the array in the
        // meantime.
        executor.execute {
            val feature = FaceFeature()
            try {
                val code = engine.extractFaceFeature(nv21, width, height, format, faceInfo, feature)
                // A non-MOK code still answers the request, with a null feature and the same track
                // id.
                faceListener?.onFaceFeatureInfoGet(if (code == ErrorInfo.MOK) feature else null, trackId)
            } catch (e: Exception) {
                faceListener?.onFail(e)
            }
        }
    }

    fun getCurrentTrackId(): Int = currentTrackId

    fun release() {
        // Queued extractions are dropped and never reported; the running one is only interrupted.
        executor.shutdownNow()
        names.clear()
    }

    class FaceHelperBuilder {
        internal var faceEngine: FaceEngine? = null
        internal var maxDetectNum = 1
        internal var previewSize: Camera.Size? = null
        internal var faceListener: FaceListener? = null
        internal var currentTrackId = 0

        fun faceEngine(engine: FaceEngine?) = apply { faceEngine = engine }
        fun maxDetectNum(num: Int) = apply { maxDetectNum = num }
        fun previewSize(size: Camera.Size?) = apply { previewSize = size }
        fun faceListener(listener: FaceListener) = apply { faceListener = listener }
        fun currentTrackId(trackId: Int) = apply { currentTrackId = trackId }
        fun build() = FaceHelper(this)
    }
}
