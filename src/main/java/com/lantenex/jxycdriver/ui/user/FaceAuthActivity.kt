/*
 * Signs the user in by face. Once camera and phone-state permissions are granted, it activates the
 * ArcSoft engine off the main thread, initializes FaceServer and a video-mode FaceEngine, and then
 * opens the front camera. Each preview frame goes through FaceHelper for tracking. Any tracked
 * face whose id is unknown, or marked for retry in requestFeatureStatusMap, gets a feature
 * extraction request, and the returned feature is searched against FaceServer on a computation
 * thread. A match above the similarity threshold opens MainActivity once and closes this screen. A
 * miss or an error re-marks the track so a later frame tries again.
 */
package com.lantenex.jxycdriver.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.TextureView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import cn.kt.baselib.utils.CommonUtils

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.VersionInfo
import com.arcsoft.face.enums.DetectMode
import com.tbruyelle.rxpermissions2.RxPermissions
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.faceserver.CompareResult
import com.lantenex.jxycdriver.faceserver.FaceServer
import com.lantenex.jxycdriver.callback.DrawHelper
import com.lantenex.jxycdriver.callback.FacePrefs
import com.lantenex.jxycdriver.utils.camera.CameraHelper
import com.lantenex.jxycdriver.utils.camera.CameraListener
import com.lantenex.jxycdriver.utils.face.FaceHelper
import com.lantenex.jxycdriver.utils.face.FaceListener
import com.lantenex.jxycdriver.models.DrawInfo
import com.lantenex.jxycdriver.models.FacePreviewInfo
import com.lantenex.jxycdriver.ui.MainActivity
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import kotlinx.android.synthetic.main.activity_face_auth.*

class FaceAuthActivity : BaseTitleActivity() {

    // Built in initCamera and released and nulled in onDestroy.
    private var cameraHelper: CameraHelper? = null
    private var drawHelper: DrawHelper? = null
    // Set when the camera opens. Until then onPreview requests no features, because the check
    // before the request loop needs it.
    private var previewSize: Camera.Size? = null
    private var faceEngine: FaceEngine? = null
    private var faceHelper: FaceHelper? = null
    // Has the same value, 0, that onPreview stores for a track whose feature request is in flight.
    private val REGISTER_STATUS_DONE = 0
    // One-way flag, so only the first search that passes the threshold starts MainActivity, even
    // if several searches finish.
    private var isFaceAuth = false

    // Passed both to FaceEngine.init and to the FaceHelper builder, so both work with at most one
    // face.
    private val MAX_DETECT_NUM = 1

    private val WAIT_LIVENESS_INTERVAL = 50

    // Per-track request state keyed by trackId. Absent means never requested, 0 means in flight,
    // REGISTER_STATUS_PROCESSING means retry on the next frame, and REGISTER_STATUS_READY means
    // matched. Only absent and PROCESSING trigger a new request.
    private val requestFeatureStatusMap = ConcurrentHashMap<Int?, Int>()

    // Stays -1 unless init succeeds. unInitEngine releases the engine only when this holds
    // ErrorInfo.MOK.
    private var afCode = -1

    // The comparison is strictly greater, so a similarity of exactly 0.85 is rejected and 0.86 is
    // accepted.
    private val SIMILAR_THRESHOLD = 0.85f

    private val REGISTER_STATUS_READY = 1
    private val REGISTER_STATUS_PROCESSING = 2

    private var registerStatus = REGISTER_STATUS_PROCESSING

    private var compareResultList: ArrayList<CompareResult>? = ArrayList()

    private var cameraID = Camera.CameraInfo.CAMERA_FACING_FRONT


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_auth)
        setTitle("认证登录")
        // Hides the left title button.
        CommonUtils.invisible(tv_left)
        tv_right.setTextColor(Color.WHITE)
        tv_right.text = "密码登录"
        // Switches to password login: it launches LoginActivity with type 1 under request code 2
        // and closes this screen.
        tv_right.setOnClickListener {
            startActivityForResult(Intent(this, LoginActivity::class.java).putExtra("type", 1), 2)
            finish()
        }
        // Keeps the screen awake while the preview is waiting for a face.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The error text doubles as a retry button. Activation failures and engine-init failures
        // both show it, and both retry from activation.
        tv_error_msg.setOnClickListener {
            CommonUtils.gone(tv_error_msg)
            activeFace()
        }
        CommonUtils.gone(tv_error_msg)

        // RxPermissions emits a single true only when every requested permission is granted. Any
        // denial shows a toast and closes the activity.
        val disposable = RxPermissions(this)
                .request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE
                )
                .subscribe {
                    if (it) {
                        activeFace()
                    } else {
                        val toast = Toast.makeText(this@FaceAuthActivity, "请先开启运行必须的权限", Toast.LENGTH_SHORT)
                        toast.show()
                        finish()
                    }
                }
        // Ties the permission subscription to this activity's lifecycle.
        CommonUtils.autoDispose(disposable, this)
    }

    /**
     * 激活引擎
     */
    private fun activeFace() {

        // Flowable.just("") only triggers the chain. The flatMap performs the blocking
        // FaceEngine.active call on the IO scheduler.
        val lager = CommonUtils.subscribeOnIo(Flowable.just(""))
                .flatMap {
                    return@flatMap Flowable.just(
                            FaceEngine.active(
                                    this@FaceAuthActivity, "ARCSOFT_APP_ID_PLACEHOLDER", "ARCSOFT_SDK_KEY_PLACEHOLDER"
                            )
                    )
                }
        // The result is observed on the main thread, because the handlers touch views and create
        // the engine and camera.
        val disposable = CommonUtils.observeOnMain(lager)
                .subscribeWith(object : DisposableSubscriber<Int>() {
                    override fun onNext(it: Int?) {
                        // On success the face library is initialized before the engine, and the
                        // camera is opened from initEngine.
                        if (it != null && it == ErrorInfo.MOK) {
                            CommonUtils.log(this, "激活成功")
                            FaceServer.getInstance().init(this@FaceAuthActivity)
                            initEngine()
                        } else if (it != null && it == 90114) {
                            // 引擎已激活
                            CommonUtils.log(this, "已经激活")
                            FaceServer.getInstance().init(this@FaceAuthActivity)
                            initEngine()
                        } else {
                            // Any other code, null included, leaves the engine unset and turns the
                            // error text into a retry prompt.
                            CommonUtils.log(this, "激活失败$it")
                            CommonUtils.visible(tv_error_msg)
                            tv_error_msg.text = "人脸识别激活失败，点击重试"
                        }
                    }

                    // Errors are only printed. No retry text is shown in this case.
                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                    }

                    override fun onComplete() {

                    }
                })
        // Disposed with this activity, so a late result starts no engine or camera after onDestroy.
        CommonUtils.autoDispose(disposable, this)
    }


    /**
     * 初始化摄像头
     */
    private fun initCamera() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // A new full-size TextureView is made on each call. The container is emptied before it is
        // added, so retries do not stack previews.
        val previewView = TextureView(this)
        previewView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        val faceListener: FaceListener = object : FaceListener {
            override fun onFail(e: Exception?) {
                e?.printStackTrace()
            }

            // A null feature re-marks the track for retry, so the next frame requests extraction
            // again.
            override fun onFaceFeatureInfoGet(frFace: FaceFeature?, requestId: Int?) {
                if (frFace != null) {
                    searchFace(frFace, requestId)
                } else {
                    requestFeatureStatusMap.put(requestId, REGISTER_STATUS_PROCESSING)
                }
            }
        }

        val cameraListener: CameraListener = object : CameraListener {
            override fun onCameraClosed() {

            }

            override fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean) {
                // The preview size comes from the opened camera's parameters. DrawHelper maps
                // preview coordinates onto the view size and orientation.
                previewSize = camera.parameters.previewSize
                drawHelper = DrawHelper(
                        previewSize?.width ?: 0,
                        previewSize?.height ?: 0,
                        previewView.width,
                        previewView.height,
                        displayOrientation,
                        cameraId,
                        isMirror
                )
                // FaceHelper only exists once the camera opens. Until then onPreview falls back to
                // an empty list and does nothing.
                faceHelper = FaceHelper.FaceHelperBuilder()
                        .faceEngine(faceEngine)
                        .maxDetectNum(MAX_DETECT_NUM)
                        .previewSize(previewSize)
                        .faceListener(faceListener)
                        .currentTrackId(FacePrefs.getTrackId(application))
                        .build()
            }

            override fun onPreview(nv21: ByteArray, camera: Camera) {
                // Clears the previous frame's face boxes before the new frame is processed.
                face_rect_view?.clearFaceInfo()
                val facePreviewInfoList: List<FacePreviewInfo>
                facePreviewInfoList = faceHelper?.onPreviewFrame(nv21) ?: ArrayList()
                if (facePreviewInfoList != null && face_rect_view != null && drawHelper != null) {
                    val drawInfoList: MutableList<DrawInfo> = ArrayList()
                    for (i in facePreviewInfoList.indices) {
                        var name = faceHelper?.getName(facePreviewInfoList[i].trackId)
                        drawInfoList.add(
                                DrawInfo(
                                        facePreviewInfoList[i].faceInfo.rect, -1,
                                        0,
                                        -1,
                                        name ?: "${facePreviewInfoList[i].trackId}"
                                )
                        )
                    }
                }


                if (registerStatus == REGISTER_STATUS_DONE) {
                    if (facePreviewInfoList != null) {

                        facePreviewInfoList.size

                    }
                }

                // Example: a new face with trackId 5 has no map entry, so it is set to 0 and one
                // request is sent. Later frames skip it while it stays 0 or READY. If extraction
                // or search fails, it becomes PROCESSING and the next frame requests again.
                if (facePreviewInfoList != null && facePreviewInfoList.size > 0 && previewSize != null) {
                    for (i in facePreviewInfoList.indices) {
                        if (requestFeatureStatusMap.get(facePreviewInfoList[i].trackId) == null
                                || requestFeatureStatusMap.get(facePreviewInfoList[i].trackId) == REGISTER_STATUS_PROCESSING) {
                            requestFeatureStatusMap.put(facePreviewInfoList[i].trackId, 0)
                            // Hands over the raw NV21 frame, its dimensions and the tracked face's
                            // rectangle info, with the trackId as the request id.
                            faceHelper?.requestFaceFeature(
                                    nv21,
                                    facePreviewInfoList[i].faceInfo,
                                    previewSize?.width ?: 0,
                                    previewSize?.height ?: 0,
                                    FaceEngine.CP_PAF_NV21,
                                    facePreviewInfoList[i].trackId
                            )
                        }
                    }
                }
            }

            override fun onCameraError(e: Exception) {
                e.printStackTrace()
            }

            // Keeps the overlay mapping in step with camera rotation changes.
            override fun onCameraConfigurationChanged(cameraId: Int, orientation: Int) {
                drawHelper?.setCameraDisplayOrientation(orientation)
            }

        }

        val cb = CameraHelper.CameraBuilder()
                .previewViewSize(Point(previewView.measuredWidth, previewView.measuredHeight))
        cameraHelper = cb.rotation(
                windowManager.defaultDisplay.rotation)
                .specificCameraId(cameraID)
                .isMirror(false)
                .previewOn(previewView)
                .cameraListener(cameraListener)
                .build()
        cameraHelper?.start()
        fl_previewView.removeAllViews()
        fl_previewView.addView(previewView)
    }


    /**
     * 初始化引擎
     */
    private fun initEngine() {
        // The engine is created in video detect mode, with the face orientation taken from
        // FacePrefs.
        faceEngine = FaceEngine()
        afCode = faceEngine?.init(
                this,
                DetectMode.ASF_DETECT_MODE_VIDEO,
                FacePrefs.getFtOrient(this),
                16,
                MAX_DETECT_NUM,
                37 // 引擎功能掩码
        ) ?: -1

        val versionInfo = VersionInfo()
        FaceEngine.getVersion(versionInfo)
        // On failure the retry text is shown and the camera is never opened.
        if (afCode != ErrorInfo.MOK) {
            val toast = Toast.makeText(this, "初始化失败", Toast.LENGTH_SHORT)
            toast.show()
            CommonUtils.visible(tv_error_msg)
            tv_error_msg.text = "人脸识别初始化失败，点击重试"
            return
        }

        // The camera starts only after a successful init, because the FaceHelper built in
        // onCameraOpened uses faceEngine.
        initCamera()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 matches the password-login launch from tv_right. RESULT_OK from it closes
        // this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            finish()
        }
    }

    // The best-match search runs on the computation scheduler, and the handling runs on the main
    // thread, where the map, the flag and navigation are touched.
    private fun searchFace(frFace: FaceFeature, requestId: Int?) {
        Flowable
                .just("")
                .flatMap(FaceSearchFunction(frFace))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DisposableSubscriber<CompareResult>() {
                    override fun onNext(t: CompareResult?) {
                        // No result, or a result without a user name, counts as a miss, and the
                        // track is retried.
                        if (t == null || t?.getUserName() == null) {
                            requestFeatureStatusMap.put(requestId, REGISTER_STATUS_PROCESSING)
                            return
                        }
                        if (t.getSimilar() > SIMILAR_THRESHOLD) {
                            if (compareResultList == null) {
                                requestFeatureStatusMap.put(requestId, REGISTER_STATUS_PROCESSING)
                                return
                            }
                            var i = 0
                            while (i < compareResultList!!.size) {
                                val resultId = compareResultList!![i].getTrackId()
                                if (requestId != null && resultId == requestId) {
                                    break
                                }
                                i++
                            }
                            // Marks the track READY so onPreview stops requesting features for it.
                            requestFeatureStatusMap.put(requestId, REGISTER_STATUS_READY)
                            // Guards against a second launch when another track's search also
                            // passes after navigation has started.
                            if (!isFaceAuth) {
                                isFaceAuth = true
                                startActivity(Intent(this@FaceAuthActivity, MainActivity::class.java))
                                finish()
                            }
                        } else {
                            requestFeatureStatusMap.put(requestId, REGISTER_STATUS_PROCESSING)
                        }
                    }

                    // This path also receives the error that FaceSearchFunction emits when no
                    // match exists, so a track with no stored match is retried on a later frame.
                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        requestFeatureStatusMap.put(requestId, REGISTER_STATUS_PROCESSING)
                    }

                    override fun onComplete() {

                    }

                })
    }

    // Skips engines that never initialized. afCode is replaced by unInit's return code, or by -1
    // if there is no engine.
    private fun unInitEngine() {
        if (afCode == ErrorInfo.MOK) {
            afCode = faceEngine?.unInit() ?: -1
        }
    }

    // The camera is released first, then the engine is uninitialized, the last track id is saved
    // and FaceHelper is released. FaceServer is uninitialized in every case, even if activation
    // never succeeded.
    override fun onDestroy() {
        if (cameraHelper != null) {
            cameraHelper?.release()
            cameraHelper = null
        }

        if (faceHelper != null) {
            unInitEngine()
            // Stores the last track id, which the next session reads back when it builds
            // FaceHelper.
            FacePrefs.saveTrackId(this, faceHelper?.getCurrentTrackId() ?: 0)
            faceHelper?.release()
        } else {
            unInitEngine()
        }
        FaceServer.getInstance().unInit()
        super.onDestroy()
    }


    // Adapts FaceServer.findBestMatch to flatMap for one fixed feature. The incoming string is
    // ignored. A null match becomes an error Flowable, which reaches searchFace's onError and not
    // onNext.
    class FaceSearchFunction(private val frFace: FaceFeature) : Function<String, Flowable<CompareResult>> {
        override fun apply(it: String): Flowable<CompareResult> {
            return matchFeature(it)
        }

        fun matchFeature(it: String): Flowable<CompareResult> {
            val compareResult = FaceServer.getInstance().findBestMatch(frFace)
            return if (compareResult == null) Flowable.error(Exception("")) else Flowable.just(compareResult)
        }
    }
}
