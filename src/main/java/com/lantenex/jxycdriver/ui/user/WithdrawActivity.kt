/*
 * Loads the withdrawable balance from driver/wallet/home, checks the amount and password, and
 * posts them to driver/wallet/withdraw. The password is encrypted with baselib's encrypt before
 * sending. On success WithdrawSuccessActivity opens under request code 0. Its result either resets
 * the form and reloads the balance, or passes OK back and closes this page. The forgot-password
 * link opens ValidPhoneActivity with type 1, not for a result.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.util.optDouble
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.formatMoney
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 提现：金额和交易密码（driver/wallet/withdraw），成功后进入完成提现页
 */
class WithdrawActivity : BaseTitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setTitle("提现")
        // Type 1 leads to the trade password reset path, not the bank card change.
        tv_forget_pwd.setOnClickListener { startActivity<ValidPhoneActivity>("type" to 1) }
        tv_withdraw.setOnClickListener { withdraw() }
        getBalance()
    }

    private fun getBalance() {
        ApiEndpoints.apiService.post("driver/wallet/home", mapOf("id" to userId).toRequestBody())
                .applySchedulers().subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        tv_balance.text = "可提现余额¥" + resp?.optDouble("balanceMoney").formatMoney()
                    }
                })
    }

    private fun withdraw() {
        val money = et_money.text.toString().trim()
        // Non-numeric input counts as 0, so "abc", "0" and "-5" are rejected while "0.5" passes.
        // The text is sent exactly as typed.
        if ((money.toDoubleOrNull() ?: 0.0) <= 0) {
            toast("请输入提现金额")
            return
        }
        val pwd = et_pwd.text.toString()
        // Only a minimum length is checked, so 7 characters also pass.
        if (pwd.length < 6) {
            toast("请输入6位交易密码")
            return
        }
        showDialog()
        ApiEndpoints.apiService.post("driver/wallet/withdraw",
                mapOf("driverId" to userId, "money" to money, "payPwd" to encrypt(pwd)).toRequestBody())
                .applySchedulers().subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        startActivityForResult<WithdrawSuccessActivity>(0)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and canceled results are ignored, and the form stays as it is.
        if (requestCode != 0 || resultCode != Activity.RESULT_OK) return
        // "继续提现" 留在本页重新填写，其他返回钱包
        if (data?.getIntExtra("type", 0) == 1) {
            et_money.setText("")
            et_pwd.setText("")
            getBalance()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
