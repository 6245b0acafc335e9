/*
 * Final step of registration. The face engine is activated off the main thread and initialised in
 * video detect mode, then the front camera opens on a TextureView. Each preview frame goes through
 * FaceHelper; the first detected face triggers a feature request, and once a feature returns, the
 * RegisterBody from "data" with vehicle fields is posted to driver/register. isRequesting gates
 * frames against that request: it is set before the request, cleared on failure or an empty
 * feature, and left set once submitting starts. Activation or init failures show tv_error_msg, and
 * tapping it restarts from activation.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.view.TextureView
import android.view.WindowManager
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.applySchedulers
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.enums.DetectMode
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.FacePrefs
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.faceserver.FaceServer
import com.lantenex.jxycdriver.models.RegisterBody
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.utils.camera.CameraHelper
import com.lantenex.jxycdriver.utils.camera.CameraListener
import com.lantenex.jxycdriver.utils.face.FaceHelper
import com.lantenex.jxycdriver.utils.face.FaceListener
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_face_auth.*

/**
 * 人脸识别（注册最后一步）：激活人脸引擎，采集到人脸后提交注册资料
 */
class FaceRegisterActivity : BaseTitleActivity() {

    // The cast needs a RegisterBody under "data".
    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }

    private var cameraHelper: CameraHelper? = null
    private var faceEngine: FaceEngine? = null
    private var faceHelper: FaceHelper? = null
    // Result of faceEngine.init, -1 until init runs; onDestroy calls unInit only when it equals
    // MOK.
    private var afCode = -1
    /**
     * 一次只取一张人脸的特征，取到后就提交
     */
    private var isRequesting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_auth)
        setTitle("人脸识别")
        // Keeps the screen on while the camera waits for a face.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Retrying starts again at activation, which then re-runs init and camera setup.
        tv_error_msg.setOnClickListener {
            CommonUtils.gone(tv_error_msg)
            activeFace()
        }
        CommonUtils.gone(tv_error_msg)
        activeFace()
    }

    /**
     * 激活引擎
     */
    private fun activeFace() {
        // Activation runs inside the flatMap of a Flowable passed through
        // CommonUtils.subscribeOnIo, and the result is delivered through observeOnMain before the
        // views are touched.
        val lager = CommonUtils.subscribeOnIo(Flowable.just(""))
                .flatMap {
                    Flowable.just(FaceEngine.active(this, "ARCSOFT_APP_ID_PLACEHOLDER", "ARCSOFT_SDK_KEY_PLACEHOLDER"))
                }
        val disposable = CommonUtils.observeOnMain(lager).subscribe {
            // An already-activated result counts as success, so reopening this screen does not
            // fail here.
            if (it == ErrorInfo.MOK || it == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                // FaceServer is initialised only after a successful activation, while onDestroy
                // unInits it in every case.
                FaceServer.getInstance().init(this)
                initEngine()
            } else {
                CommonUtils.visible(tv_error_msg)
                tv_error_msg.text = "人脸识别激活失败，点击重试"
            }
        }
        CommonUtils.autoDispose(disposable, this)
    }

    /**
     * 初始化引擎
     */
    private fun initEngine() {
        faceEngine = FaceEngine()
        // The mask enables face detection, recognition and 3D angle; a null engine leaves -1.
        afCode = faceEngine?.init(this, DetectMode.ASF_DETECT_MODE_VIDEO, FacePrefs.getFtOrient(this), 16, 1,
                FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_FACE3DANGLE) ?: -1
        // A failed init stops before the camera opens, and onDestroy later skips unInit because
        // afCode is not MOK.
        if (afCode != ErrorInfo.MOK) {
            CommonUtils.visible(tv_error_msg)
            tv_error_msg.text = "人脸识别初始化失败，点击重试"
            return
        }
        initCamera()
    }

    /**
     * 初始化摄像头
     */
    private fun initCamera() {
        val previewView = TextureView(this)
        val faceListener = object : FaceListener {
            override fun onFail(e: Exception?) {
                e?.printStackTrace()
                // A failed feature request reopens the gate so a later frame can try again.
                runOnUiThread { isRequesting = false }
            }

            // Both outcomes go through runOnUiThread, so submitRegister and the gate reset happen
            // on the UI thread.
            override fun onFaceFeatureInfoGet(frFace: FaceFeature?, requestId: Int?) {
                // 没取到特征时下一帧再试
                runOnUiThread { if (frFace != null) submitRegister() else isRequesting = false }
            }
        }
        cameraHelper = CameraHelper.CameraBuilder()
                .previewViewSize(Point(previewView.measuredWidth, previewView.measuredHeight))
                .rotation(windowManager.defaultDisplay.rotation)
                .specificCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .isMirror(false)
                .previewOn(previewView)
                .cameraListener(object : CameraListener {
                    override fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean) {
                        // FaceHelper is built only once the camera has opened, because it needs
                        // the real preview size; earlier frames fall through at faceHelper?.
                        faceHelper = FaceHelper.FaceHelperBuilder()
                                .faceEngine(faceEngine)
                                .maxDetectNum(1)
                                .previewSize(camera.parameters.previewSize)
                                .faceListener(faceListener)
                                .currentTrackId(FacePrefs.getTrackId(application))
                                .build()
                    }

                    override fun onPreview(nv21: ByteArray, camera: Camera) {
                        // Frames are skipped while a feature request or submission is pending.
                        if (isRequesting) return
                        // Only the first tracked face is used; frames with no face, or arriving
                        // before faceHelper exists, are dropped.
                        val face = faceHelper?.onPreviewFrame(nv21)?.firstOrNull() ?: return
                        // Set before the request so frames arriving meanwhile are ignored; a
                        // successful feature never clears it, so only one registration is
                        // submitted.
                        isRequesting = true
                        val size = camera.parameters.previewSize
                        // Passes the raw NV21 frame, the preview dimensions and the face's track
                        // id; the answer arrives in faceListener.
                        faceHelper?.requestFaceFeature(nv21, face.faceInfo, size.width, size.height, FaceEngine.CP_PAF_NV21, face.trackId)
                    }

                    override fun onCameraClosed() {
                    }

                    override fun onCameraError(e: Exception) {
                        e.printStackTrace()
                    }

                    override fun onCameraConfigurationChanged(cameraId: Int, orientation: Int) {
                    }
                })
                .build()
        // The camera starts first, then any earlier preview in fl_previewView is removed and the
        // new TextureView is attached.
        cameraHelper?.start()
        fl_previewView.removeAllViews()
        fl_previewView.addView(previewView)
    }

    /**
     * 激活成功并采集到人脸后提交注册资料，成功后进入完成注册页（请求码 2）
     */
    fun submitRegister() {
        showDialog(canCancel = false)
        // The body comes from toMapWithVehicle; FaceRegisterBackupActivity.RegisterSubscriber
        // handles the response.
        ApiEndpoints.apiService.post("driver/register", registerBody.toMapWithVehicle().toRequestBody()).applySchedulers()
                .subscribe(FaceRegisterBackupActivity.RegisterSubscriber(this, this, true))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful request 2 finishes this screen, passing RESULT_OK back.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        // Camera and helper are released before the engine; the engine is unInit'd only when init
        // succeeded.
        cameraHelper?.release()
        faceHelper?.release()
        if (afCode == ErrorInfo.MOK) faceEngine?.unInit()
        FaceServer.getInstance().unInit()
        super.onDestroy()
    }
}
