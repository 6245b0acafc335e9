/*
 * Runs the driver sign-in screen. It requests runtime permissions. If a user id is cached and the
 * launch type is not 1, it skips straight to face authentication; otherwise it loads app settings
 * from the application cache or from the server. Signing in checks the phone and password locally,
 * posts them to "driver/auth", and then uses the returned id to fetch "driver/detail". The id is
 * stored in MMKV and the screen finishes only after that second call succeeds. Every request is
 * preceded by showDialog, and each subscriber asks for errors to be shown.
 */
package com.lantenex.jxycdriver.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.isPhone
import com.tbruyelle.rxpermissions2.RxPermissions
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.AppSetting
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 登录页
 */
class LoginActivity : BaseTitleActivity() {

    /**
     * Read lazily, so the intent is only touched once onCreate uses it; a value of 1 keeps this
     * screen open even when a user id is cached.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    /**
     * lastTime and count together track how fast the logo is being tapped for the hidden debug
     * entry.
     */
    private var lastTime = 0L

    private var count = 0

    /**
     * Set to the China code in onCreate and replaced by the country picker's result; it selects
     * the phone check in login and is sent as areaNo.
     */
    private var prefix = ""

    /**
     * Filled by refreshData from the "driverProtocolH5" setting and appended to the base URL when
     * the protocol link opens.
     */
    private var protocol = ""

    private var privacyPolicy = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setTitle(getString(R.string.app_name).replace("端", ""))
        tv_left.gone()

        prefix = getString(R.string.str_china_code)

        // The grant results are ignored by the empty subscriber; autoDispose ties the subscription
        // to this activity.
        RxPermissions(this)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE)
            .subscribe { }
            .autoDispose(this)

        // 快速连续点击 logo 15 次进入调试设置
        ivLogo.setOnClickListener {
            // On the first tap lastTime is set to now, so the gap is 0 and count becomes 1;
            // fifteen taps, each under 500 ms apart, reach the threshold, while a 600 ms pause
            // resets count to 0.
            val time = System.currentTimeMillis()
            if (lastTime == 0L) {
                lastTime = time
            }
            if (time - lastTime < 500) {
                count++
            } else {
                count = 0
            }
            lastTime = time
            if (count >= 15) {
                count = 0
                startActivity<DebugSettingActivity>()
            }
        }

        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(2)
        }

        tv_forget_pwd.setOnClickListener {
            startActivityForResult<ForgetPwdPhoneActivity>(0, "type" to 0)
        }

        tv_login.setOnClickListener {
            login()
        }

        tv_register.setOnClickListener {
            startActivityForResult<CreateAccountActivity>(1)
        }
        tv_register.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        tv_register.paint.isAntiAlias = true //抗锯齿

        tv_protocol.setOnClickListener {
            // Settings are fetched again on every tap, and needJump true makes refreshData open
            // the web view once they arrive.
            showDialog()
            getAppSetting(true)
        }

        // This check runs before any settings load, so a cached user leaves through finish and
        // return without a request.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty() && type != 1) {
            // 已有登录用户则直接进入人脸认证
            startActivity<FaceAuthActivity>()
            finish()
            return
        }

        val app = application
        if (app is MApplication) {
            // Cached settings only fill the protocol fields here, with no dialog and no jump; an
            // empty cache falls through to a fresh fetch.
            if (app.appSettings.isNotEmpty()) {
                refreshData(app.appSettings, false)
                return
            }
        }

        // The dialog cannot be cancelled while the first settings load runs.
        showDialog(canCancel = false)
        getAppSetting(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2 -> {
                    data?.run {
                        // Only request code 2 is handled; results from the forget-password and
                        // register screens are ignored.
                        prefix = getStringExtra("code")
                        tv_prefix.text = getString(R.string.str_country_code, prefix)
                    }
                }
            }
        }
    }

    private fun login() {
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return
        }

        // China numbers must pass isPhone, while any other prefix only needs 8 characters, so a
        // 7-digit overseas number is rejected.
        if (prefix == getString(R.string.str_china_code)) {
            // 中国手机号格式
            if (!phone.isPhone()) {
                toast(getString(R.string.error_phone_format))
                return
            }
        } else {
            // 海外
            if (phone.length < 8) {
                toast(getString(R.string.error_phone_format))
                return
            }
        }

        val pwd = et_pwd.text.toString().trim()
        if (pwd.isEmpty()) {
            toast(getString(R.string.error_pwd_empty))
            return
        }

        // The trimmed password must have at least 6 characters, and only its encrypted form is
        // sent.
        if (pwd.length < 6) {
            toast(getString(R.string.error_pwd_format))
            return
        }

        showDialog()
        ApiEndpoints.apiService
            .requestMap("driver/auth", mapOf("phone" to phone, "driverPwd" to encrypt(pwd), "areaNo" to prefix))
            .defaultScheduler()
            .subscribe(LoginSubscriber(this, this))
    }

    private class LoginSubscriber(private val activity: LoginActivity, helper: RequestHelper)
        : ResponseSubscriber<String>(helper) {

        override fun onSuccess(bean: String?, result: String?) {
            // A null id from the server is passed on as an empty string to the detail request.
            activity.getDriverInfo(bean ?: "")
        }

        override fun shouldShowError(): Boolean {
            return true
        }
    }

    private fun getDriverInfo(userId: String) {
        showDialog()
        ApiEndpoints.apiService
            .requestBody("driver/detail", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(DriverInfoSubscriber(this, this, userId))
    }

    private class DriverInfoSubscriber(private val activity: LoginActivity, helper: RequestHelper, private val userId: String)
        : ResponseSubscriber<Any>(helper) {

        override fun onSuccess(bean: Any?, result: String?) {
            // MMKV is written only when the id differs from the cached one, and this happens only
            // after the detail call succeeds.
            val cacheUserId = MMKV.defaultMMKV().decodeString("userId")
            // The signed-in driver's id replaces any id cached for another account.
            if (cacheUserId != userId) {
                MMKV.defaultMMKV().putString("userId", userId)
            }

            activity.finish()
        }

        override fun shouldShowError(): Boolean {
            return true
        }
    }

    private fun getAppSetting(needJump: Boolean) {
        ApiEndpoints.apiService
            .requestBody("more/queryAppSet")
            .defaultScheduler()
            .subscribe(AppSettingSubscriber(this, activity = this, needJump = needJump))
    }

    private class AppSettingSubscriber(
        helper: RequestHelper,
        private val activity: LoginActivity,
        private val needJump: Boolean)
        : ResponseSubscriber<ArrayList<AppSetting>>(helper) {

        override fun onSuccess(data: ArrayList<AppSetting>?, result: String?) {
            val app = activity.application
            if (app is MApplication) {
                // A null response is cached as an empty list, which a later onCreate treats as no
                // cache and fetches again.
                app.appSettings = data ?: arrayListOf()
            }
            activity.refreshData(data, needJump)
        }

        override fun shouldShowError(): Boolean {
            return true
        }
    }

    private fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean) {
        // A later entry with the same key overwrites an earlier one, a missing key keeps the
        // previous value, and a null valueStr becomes an empty string.
        data?.forEach {
            when {
                it.keyStr == "driverProtocolH5" -> protocol = it.valueStr ?: ""
                it.keyStr == "driverPrivacyPolicy" -> privacyPolicy = it.valueStr ?: ""
            }
        }

        if (needJump) {
            // Only the driver protocol path is appended to the base URL; privacyPolicy is not used
            // here.
            startActivity<WebViewActivity>(
                "url" to ApiEndpoints.baseUrl + protocol,
                "title" to "司机协议及隐私政策")
        }
    }
}
