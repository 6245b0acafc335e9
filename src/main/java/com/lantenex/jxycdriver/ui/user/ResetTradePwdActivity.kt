/*
 * Collects a new trade password by entering it twice on one PIN-style input and submits it to the
 * server. The first full entry is stored and the input is cleared. The second entry is compared
 * with it, and the finish button is enabled only on a match. Tapping finish sends one of two
 * requests. If the intent type is 1, it sends an update carrying the old and new passwords.
 * Otherwise it sends a reset carrying the stored phone, area number and the verification code from
 * the intent. Either success handler shows a toast, returns RESULT_OK and closes the screen.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.view.PasswordInputEdt
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody

class ResetTradePwdActivity : BaseTitleActivity() {
    // 0: first entry of the new password, 1: confirmation entry
    private var step = 0
    /**
     * Only firstPwd is sent to the server; twicePwd is used just to check that the two entries
     * match.
     */
    private var firstPwd = ""
    private var twicePwd = ""
    /**
     * These MMKV values are read lazily, on first use, which happens when a request is built.
     */
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") }
    private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneCode") }
    /**
     * Stays an empty string when the caller supplied no code; only the reset request sends it.
     */
    private val code by lazy { if (intent.hasExtra("code")) intent.getStringExtra("code") else "" }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * A value of 1 selects the update request; 0, or a missing extra, selects the reset request.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val oldPwd by lazy { if (intent.hasExtra("pwd")) intent.getStringExtra("pwd") else "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("交易密码")

        findViewById<PasswordInputEdt>(R.id.et_code).setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputChanged(s: String?) {}
            override fun onInputOver(s: String?) {
                // The step field decides whether a completed entry is the first password or the
                // confirmation.
                if (step == 0) {
                    firstPwd = s.toString()
                    findViewById<TextView>(R.id.tv_tip).text = "请再次填写以确认"
                    findViewById<PasswordInputEdt>(R.id.et_code).clearInput()
                    step = 1
                } else if (step == 1) {
                    twicePwd = s.toString()
                    // After a mismatch, step remains 1, so the next complete entry is again
                    // compared against the same first password.
                    if (firstPwd != twicePwd) {
                        Toast.makeText(this@ResetTradePwdActivity, "两次密码不一致，请重新输入", Toast.LENGTH_SHORT).show()
                        this@ResetTradePwdActivity.findViewById<PasswordInputEdt>(R.id.et_code).clearInput()
                        CommonUtils.disable(findViewById<TextView>(R.id.tv_finish))
                    } else {
                        CommonUtils.enable(findViewById<TextView>(R.id.tv_finish))
                    }
                }
            }
        })

        findViewById<TextView>(R.id.tv_finish).setOnClickListener {
            // The finish button is disabled on mismatch and enabled on match, but this handler
            // itself does not re-check the passwords.
            if (type == 1) updatePayPwd() else resetPayPwd()
        }
    }

    private fun resetPayPwd() {
        showDialog()
        val flowable: Flowable<ResponseBody> = ApiEndpoints.apiService.post("safeZone/resetPayPwd", mapOf(
                "driverId" to userId,
                "phone" to phone,
                "areaNo" to prefix,
                "payPwd" to CommonUtils.encrypt(firstPwd),
                "code" to code
        ).toRequestBody())
        // The loading dialog is shown before the request is wrapped by CommonUtils.applySchedulers
        // and subscribed.
        CommonUtils.applySchedulers(flowable)
                .subscribe(ResetPayPwdSubscriber(true, this, this@ResetTradePwdActivity))
    }

    private fun updatePayPwd() {
        showDialog()
        val flowable: Flowable<ResponseBody> = ApiEndpoints.apiService.post("safeZone/updatePayPwd", mapOf(
                "driverId" to userId,
                "newPayPwd" to CommonUtils.encrypt(firstPwd),
                "payPwd" to CommonUtils.encrypt(oldPwd)
        ).toRequestBody())
        CommonUtils.applySchedulers(flowable)
                .subscribe(UpdatePayPwdSubscriber(true, this, this@ResetTradePwdActivity))
    }

    /**
     * Passes the activity as the RequestHelper for the base subscriber, and reports showError
     * through shouldShowError. Failures go straight to the base handling.
     */
    internal class ResetPayPwdSubscriber(private val showError: Boolean, private val helper: RequestHelper, private val activity: ResetTradePwdActivity) : ResponseSubscriber<Any>(helper) {
        override fun shouldShowError(): Boolean {
            return showError
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
        }

        override fun onSuccess(t: Any?, msg: String?) {
            Toast.makeText(activity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    /**
     * Behaves the same as ResetPayPwdSubscriber but handles the updatePayPwd response.
     */
    internal class UpdatePayPwdSubscriber(private val showError: Boolean, private val helper: RequestHelper, private val activity: ResetTradePwdActivity) : ResponseSubscriber<Any>(helper) {
        override fun shouldShowError(): Boolean {
            return showError
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
        }

        override fun onSuccess(t: Any?, msg: String?) {
            Toast.makeText(activity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
