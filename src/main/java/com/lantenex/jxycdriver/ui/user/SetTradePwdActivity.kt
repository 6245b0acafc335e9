/*
 * Takes a trade password entered twice on a PasswordInputEdt, then posts it with the bank card
 * details from the intent to driver/wallet/bindBank. The card number, owner name and ID number
 * arrive as intent extras and are sent Base64 encoded. The password goes through
 * CommonUtils.encrypt. On success the bank info is cached in MMKV and FinishSettingActivity opens
 * under request code 0. Its OK result closes this page with OK as well.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.PasswordInputEdt
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_reset_trade_pwd.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 绑定银行卡第二步：设置交易密码（输入两次），与上一步的银行卡一起提交（driver/wallet/bindBank），
 * 成功后进入完成设置页
 */
class SetTradePwdActivity : BaseTitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Empty until the first full entry. After that, every full entry is compared with it, and it
     * is never reset.
     */
    private var firstPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("设置交易密码")
        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputChanged(s: String?) {}
            override fun onInputOver(s: String?) {
                // First entry: remember it and clear the box for the confirmation.
                if (firstPwd.isEmpty()) {
                    firstPwd = s.toString()
                    tv_tip.text = "请再次填写以确认"
                    et_code.clearInput()
                } else if (firstPwd != s) {
                    toast("两次密码不一致，请重新输入")
                    et_code.clearInput()
                    // A mismatch keeps firstPwd, so the next entry is again checked against the
                    // first one.
                    CommonUtils.disable(tv_finish)
                } else {
                    // Finish becomes enabled only after a matching second entry.
                    CommonUtils.enable(tv_finish)
                }
            }
        })
        tv_finish.setOnClickListener { bindBank() }
    }

    private fun bindBank() {
        // Base64 of the extra's bytes, without line breaks. The extra must be present, because a
        // null string cannot be encoded here.
        fun encodedExtra(key: String) = Base64.encodeToString(intent.getStringExtra(key).toByteArray(), Base64.NO_WRAP)
        val cardNo = encodedExtra("bankCard")
        val userName = encodedExtra("name")
        // The bank name is sent as plain text, unlike the other card fields.
        val bankName = intent.getStringExtra("bankName")
        showDialog()
        ApiEndpoints.apiService.bindBank("driver/wallet/bindBank", mapOf(
                "driverId" to userId,
                "bankName" to bankName,
                "cardNo" to cardNo,
                "idCard" to encodedExtra("idCard"),
                "ownerName" to userName,
                "payPwd" to CommonUtils.encrypt(firstPwd)).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // The cached card number and owner name are the Base64 forms sent above,
                        // not the raw text.
                        MMKV.defaultMMKV().encode("bankCard", cardNo)
                        MMKV.defaultMMKV().encode("bankName", bankName)
                        MMKV.defaultMMKV().encode("bankCardUserName", userName)
                        startActivityForResult<FinishSettingActivity>(0)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
