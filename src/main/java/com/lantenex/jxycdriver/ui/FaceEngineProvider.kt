/*
 * Supplies a new FaceEngine on each call; invoke delegates to createFaceEngine, so the provider
 * can be passed wherever a plain function is expected.
 */
package com.lantenex.jxycdriver.ui

import com.arcsoft.face.FaceEngine

/**
 * Provider for creating FaceEngine instances
 */
class FaceEngineProvider : () -> FaceEngine {
    override fun invoke(): FaceEngine {
        return createFaceEngine()
    }
    
    fun createFaceEngine(): FaceEngine {
        return FaceEngine()
    }
}
