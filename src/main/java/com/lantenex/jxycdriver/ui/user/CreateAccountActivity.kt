/*
 * Collects phone number, country code, SMS code and password for sign-up and validates them
 * locally. It then packs them into a RegisterBody passed to ChooseAccountTypeActivity with request
 * code 0. The country code starts as the China code and is replaced by SelectCountryCodeActivity's
 * result (request 2). Any other OK result finishes this screen with RESULT_OK as well, and the SMS
 * sender is cancelled in onDestroy.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.RegisterBody
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_create_account.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 注册第一步：手机号（含国家区号）、短信验证码、登录密码，然后选择注册类型
 */
class CreateAccountActivity : BaseTitleActivity() {

    /**
     * Sent with both the SMS request and the registration; onCreate sets it before any click can
     * happen.
     */
    private var prefix = ""

    /**
     * Lazy because tv_get_code exists only after setContentView; "1" is passed to SmsCodeSender as
     * given.
     */
    private val smsCodeSender by lazy { SmsCodeSender(this, tv_get_code, "1") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        setTitle("注册")
        prefix = getString(R.string.str_china_code)
        tv_prefix.text = getString(R.string.str_country_code, prefix)
        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(2)
        }
        tv_get_code.setOnClickListener {
            // checkedPhone returns null when checkPhone rejects the number, and the click then
            // does nothing more.
            val phone = checkedPhone() ?: return@setOnClickListener
            smsCodeSender.send(phone, prefix)
        }
        tv_next.setOnClickListener {
            val phone = checkedPhone() ?: return@setOnClickListener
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
            // Length is counted after trimming, so "abc123" passes and "  abc12 " fails.
            if (pwd.length < 6) {
                toast(getString(R.string.error_pwd_format))
                return@setOnClickListener
            }
            // RegisterBody.toMap() encrypts the password when the registration is sent
            val body = RegisterBody(phone).apply {
                areaNo = prefix
                this.code = code
                driverPwd = pwd
            }
            // Request code 0; a RESULT_OK for it reaches the else branch of onActivityResult and
            // finishes this screen.
            startActivityForResult<ChooseAccountTypeActivity>(0, "data" to body)
        }
    }

    private fun checkedPhone(): String? {
        val phone = et_phone.text.toString().trim()
        return if (checkPhone(phone, prefix)) phone else null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results from either screen are ignored, leaving prefix and the form as they
        // were.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 2) {
            // A missing "code" extra keeps the previous prefix.
            prefix = data?.getStringExtra("code") ?: prefix
            tv_prefix.text = getString(R.string.str_country_code, prefix)
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        smsCodeSender.cancel()
        super.onDestroy()
    }
}
