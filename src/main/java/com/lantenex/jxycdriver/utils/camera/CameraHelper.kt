/*
 * Opens an android.hardware.Camera, shows its preview on a TextureView and passes every frame and
 * lifecycle event to a CameraListener. CameraBuilder collects the settings, and build() copies
 * them into the helper. start() opens the camera at once if the view's surface exists, or else
 * when the surface appears; in that second case the surface's destruction releases the camera.
 * open and release are synchronized on the helper and share the single camera field, so a second
 * open or a second release does nothing.
 */
package com.lantenex.jxycdriver.utils.camera

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import android.view.View

/**
 * 打开摄像头，把预览显示在 TextureView 上，每帧回调 CameraListener.onPreview
 */
class CameraHelper private constructor(builder: CameraBuilder) {
    private val rotation = builder.rotation
    private val specificCameraId = builder.specificCameraId
    private val isMirror = builder.isMirror
    /**
     * Any view that is not a TextureView becomes null here, and start() then does nothing.
     */
    private val previewOn = builder.previewOn as? TextureView
    private val listener = builder.cameraListener
    private var camera: Camera? = null

    fun start() {
        val view = previewOn ?: return
        // When the surface is already available no listener is installed, so the owner must call
        // release() itself.
        if (view.isAvailable) open(view.surfaceTexture) else view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open(surface)
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                release()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    @Synchronized
    private fun open(texture: SurfaceTexture?) {
        // Guards against opening twice, from start() and from the surface callback; the field is
        // set only after the preview has started.
        if (camera != null) return
        try {
            // When no id is given, the value of CAMERA_FACING_BACK is used as the camera id.
            val id = specificCameraId ?: Camera.CameraInfo.CAMERA_FACING_BACK
            val c = Camera.open(id)
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(id, info)
            val degrees = when (rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Front cameras are mirrored, so their angle is inverted. Example: a front sensor at
            // 270 with ROTATION_0 gives (360 - 270) % 360 = 90; a back sensor at 90 with
            // ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
            val displayOrientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                (360 - (info.orientation + degrees) % 360) % 360 else (info.orientation - degrees + 360) % 360
            c.setDisplayOrientation(displayOrientation)
            c.setPreviewTexture(texture)
            c.setPreviewCallback { data, cam -> listener?.onPreview(data, cam) }
            c.startPreview()
            camera = c
            listener?.onCameraOpened(c, id, displayOrientation, isMirror)
        } catch (e: Exception) {
            // Any failure while opening or starting is reported here and leaves camera null, so a
            // later open tries again.
            listener?.onCameraError(e)
        }
    }

    @Synchronized
    fun release() {
        val c = camera ?: return
        // Cleared first, so a repeated release stops at the guard. The frame callback is dropped
        // before stopPreview, and onCameraClosed is sent only when a camera was open.
        camera = null
        c.setPreviewCallback(null)
        c.stopPreview()
        c.release()
        listener?.onCameraClosed()
    }

    class CameraBuilder {
        internal var previewViewSize: Point? = null
        internal var rotation = 0
        internal var specificCameraId: Int? = null
        internal var isMirror = false
        internal var previewOn: View? = null
        internal var cameraListener: CameraListener? = null

        fun previewViewSize(size: Point) = apply { previewViewSize = size }
        fun rotation(value: Int) = apply { rotation = value }
        fun specificCameraId(id: Int?) = apply { specificCameraId = id }
        fun isMirror(mirror: Boolean) = apply { isMirror = mirror }
        fun previewOn(view: View) = apply { previewOn = view }
        fun cameraListener(listener: CameraListener) = apply { cameraListener = listener }
        fun build() = CameraHelper(this)
    }
}
