/*
 * Reads the saved phone and area code from MMKV, masks the phone for display and sends a code
 * through SmsCodeSender. Before the next page opens, the entered code is only checked for being
 * non-empty. An OK result from that page under request code 0 is passed back, and this page
 * closes.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.utils.hidePhone
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_valid_phone.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 验证绑定的手机号（短信验证码）。type 2：之后更换银行卡；其他：之后重设交易密码（带上验证码）
 */
class ValidPhoneActivity : BaseTitleActivity() {
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * Empty if no phone was saved; the send request still goes out with it.
     */
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") ?: "" }
    /**
     * Falls back to the China area code when none was saved.
     */
    private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneCode") ?: getString(R.string.str_china_code) }
    /**
     * Lazy and bound to tv_get_code, so it must first be used after setContentView. If no code was
     * ever requested, onDestroy creates it.
     */
    private val smsCodeSender by lazy { SmsCodeSender(this, tv_get_code, "2") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_phone)
        setTitle("验证手机号")
        tv_phone.text = "+$prefix ${phone.hidePhone()}"
        tv_get_code.setOnClickListener { smsCodeSender.send(phone, prefix) }
        tv_next.setOnClickListener {
            val code = et_code.text.toString().trim()
            if (code.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            if (type == 2) startActivityForResult<ChangeBankCardActivity>(0)
            else startActivityForResult<ResetTradePwdActivity>(0, "code" to code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        // Stops the countdown so it no longer updates the button once the page is gone.
        smsCodeSender.cancel()
        super.onDestroy()
    }
}
