/*
 * Resets the password. It validates the phone against the chosen country code, requires an SMS
 * code and a new password of at least 6 characters, and posts them to driver/forgetPwd with only
 * the password encrypted. ResetPwdSubscriber shows a toast and finishes with RESULT_OK on success.
 * The country code starts as the China code and can be changed through SelectCountryCodeActivity
 * with request code 2.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_forget_pwd_phone.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 找回密码：手机号、短信验证码和新密码
 */
class ForgetPwdPhoneActivity : BaseTitleActivity() {

    private var prefix = ""

    /**
     * Lazy because tv_get_code exists only after setContentView; "2" is passed to SmsCodeSender as
     * given, where CreateAccountActivity passes "1".
     */
    private val smsCodeSender by lazy { SmsCodeSender(this, tv_get_code, "2") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd_phone)
        setTitle("找回密码")
        prefix = getString(R.string.str_china_code)
        tv_prefix.text = getString(R.string.str_country_code, prefix)
        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(2)
        }
        tv_get_code.setOnClickListener {
            val phone = et_phone.text.toString().trim()
            // A number rejected by checkPhone sends no SMS request.
            if (checkPhone(phone, prefix)) smsCodeSender.send(phone, prefix)
        }
        tv_sure.setOnClickListener {
            val phone = et_phone.text.toString().trim()
            if (!checkPhone(phone, prefix)) return@setOnClickListener
            val code = et_code.text.toString().trim()
            if (code.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            val pwd = et_pwd.text.toString().trim()
            if (pwd.isEmpty()) {
                toast(getString(R.string.error_pwd_empty))
                return@setOnClickListener
            }
            // Six characters is the minimum after trimming: "abc123" passes, "abc12" fails.
            if (pwd.length < 6) {
                toast(getString(R.string.error_pwd_format))
                return@setOnClickListener
            }
            // Shown only after every local check passes, so invalid input never reaches the
            // server.
            showDialog()
            // Phone, areaNo and code are sent as plain strings; only driverPwd goes through
            // encrypt.
            val params = mapOf("phone" to phone, "areaNo" to prefix, "code" to code, "driverPwd" to encrypt(pwd))
            ApiEndpoints.apiService.post("driver/forgetPwd", params.toRequestBody()).applySchedulers()
                    .subscribe(ResetPwdSubscriber(this, this))
        }
    }

    /**
     * Holds the activity so a successful reset can toast, set RESULT_OK and finish it.
     */
    private class ResetPwdSubscriber(private val activity: ForgetPwdPhoneActivity, helper: RequestHelper) : RespSubscriber<JsonObject>(helper) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            activity.toast("密码重置成功，请重新登录")
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A code picked in SelectCountryCodeActivity replaces prefix; a missing "code" extra keeps
        // the old one.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            prefix = data?.getStringExtra("code") ?: prefix
            tv_prefix.text = getString(R.string.str_country_code, prefix)
        }
    }

    override fun onDestroy() {
        // Cancels the SMS sender before the activity is torn down.
        smsCodeSender.cancel()
        super.onDestroy()
    }
}
