/*
 * Keeps one face engine and an in-memory copy of every registered feature file, keyed by file
 * name, to answer best-match queries. unInit releases the engine and empties the cache, so a later
 * init reloads from disk. All methods lock the single instance.
 */
package com.lantenex.jxycdriver.faceserver

import android.content.Context
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.enums.DetectFaceOrientPriority
import com.arcsoft.face.enums.DetectMode
import java.io.File

/**
 * 已注册人脸库：特征文件保存在 files/register/features 下，文件名为用户名。
 * 引擎需先激活，init 才能成功。
 */
class FaceServer private constructor() {
    private var faceEngine: FaceEngine? = null
    private val features = HashMap<String, ByteArray>()

    @Synchronized
    fun init(context: Context): Boolean {
        // Repeated calls keep the first engine and do not reread feature files added since then.
        if (faceEngine != null) return true
        val engine = FaceEngine()
        val code = engine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 1, FaceEngine.ASF_FACE_RECOGNITION)
        if (code != ErrorInfo.MOK) return false
        faceEngine = engine
        // listFiles gives null when the directory is missing, so init still succeeds with no
        // registered faces.
        File(context.filesDir, "register/features").listFiles()?.forEach { features[it.name] = it.readBytes() }
        return true
    }

    @Synchronized
    fun unInit() {
        faceEngine?.unInit()
        faceEngine = null
        features.clear()
    }

    /**
     * 与所有已注册人脸比对，返回最相似的一个；未初始化或没有注册人脸时为 null
     */
    @Synchronized
    fun findBestMatch(feature: FaceFeature): CompareResult? {
        val engine = faceEngine ?: return null
        var best: CompareResult? = null
        val similar = FaceSimilar()
        for ((name, data) in features) {
            if (engine.compareFaceFeature(feature, FaceFeature(data), similar) != ErrorInfo.MOK) continue
            // Only a strictly higher score replaces best, so on a tie the first one met in HashMap
            // order wins.
            if (best == null || similar.score > best.similar) best = CompareResult(name, similar.score)
        }
        return best
    }

    companion object {
        private val instance = FaceServer()

        @JvmStatic
        fun getInstance(): FaceServer = instance
    }
}
