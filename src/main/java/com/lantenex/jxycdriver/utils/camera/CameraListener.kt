/*
 * Callbacks from CameraHelper: the opened camera with its display angle, each raw preview frame,
 * closing and errors.
 */
package com.lantenex.jxycdriver.utils.camera

import android.hardware.Camera

interface CameraListener {
    fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean)

    fun onPreview(nv21: ByteArray, camera: Camera)

    fun onCameraClosed()

    fun onCameraError(e: Exception)

    fun onCameraConfigurationChanged(cameraId: Int, orientation: Int)
}
