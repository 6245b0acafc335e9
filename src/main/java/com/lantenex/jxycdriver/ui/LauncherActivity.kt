/*
 * Splash screen that shows fullscreen for three seconds, then routes to login or face
 * authentication depending on whether a user id is stored in MMKV. If the activity is paused when
 * the timer fires, navigation waits until onResume, using the isPause and shouldGoMain flags.
 * Alongside the timer, it fetches app settings and stores the authOpen flag in MApplication.
 */
package com.lantenex.jxycdriver.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.getBoolean
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ViewSubscriber
import com.lantenex.jxycdriver.models.Resp
import com.lantenex.jxycdriver.ui.user.FaceAuthActivity
import com.lantenex.jxycdriver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class LauncherActivity : BaseActivity() {

    private var type: Int = 0
    private var shouldGoMain: Boolean = false
    /**
     * Set in onPause and cleared in onResume; the delayed callback reads it to decide whether to
     * navigate now or defer.
     */
    private var isPause: Boolean = false
    private var url: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
//        去除状态栏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // When this task already holds other activities and the launch came from the launcher icon
        // (MAIN action with LAUNCHER category), finishing returns the user to the existing task
        // instead of stacking a second splash.
        if (!isTaskRoot) {
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
        }

        immersionBar.fitsSystemWindows(false)
                .transparentStatusBar()
                .init()

        // A single value delayed by 3 seconds drives navigation; if it arrives while paused,
        // shouldGoMain records it so onResume navigates instead of starting activities from the
        // background.
        Flowable.just("").delay(3, TimeUnit.SECONDS).applySchedulers().subscribe(object : ViewSubscriber<String>(this) {
            override fun onNext(o: String?) {
                super.onNext(o)
                if (isPause) {
                    shouldGoMain = true
                    return
                }
                goMain()
            }
        })

        getAppSetting()
        getData()
    }

    override fun onResume() {
        super.onResume()
        isPause = false
        if (shouldGoMain) {
            goMain()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }


    private fun goMain() {
        var mmkv = MMKV.defaultMMKV()
        var userId =mmkv.decodeString("userId")
        // A missing or empty userId means no logged-in user, so login is shown; otherwise face
        // authentication.
        if(userId.isNullOrEmpty()){
            startActivity<LoginActivity>()
        }else{
            startActivity<FaceAuthActivity>()
        }

        finish()
    }

    private fun getAppSetting() {
        ApiEndpoints.service.request("api/querySet").applySchedulers().subscribe(AppSettingSubscriber())
    }

    class AppSettingSubscriber : DisposableSubscriber<ResponseBody>() {

        override fun onNext(body: ResponseBody?) {
            handleResponse(body)
        }

        private fun handleResponse(body: ResponseBody?) {
            // The try/finally closes the body even if Gson throws; the parsed value is the result
            // of the try expression.
            val response = try {
                Gson().fromJson<Resp<JsonObject>>(body?.charStream(), SettingResponseType().type)
            } finally {
                body?.close()
            }
            // Only code 0 applies the setting; any other code leaves the auth state unchanged.
            if (response.code == 0) {
                MApplication.setAuthOpen(response.data.getBoolean("authOpen"))

            }
        }

        override fun onError(t: Throwable?) {

        }

        override fun onComplete() {

        }

        /**
         * Subclassing TypeToken keeps the generic Resp<JsonObject> type available at runtime for
         * Gson.
         */
        internal class SettingResponseType : TypeToken<Resp<JsonObject>>()
    }

    private fun getData() {

    }

}
