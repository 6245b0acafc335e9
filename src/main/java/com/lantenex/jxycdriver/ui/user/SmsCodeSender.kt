/*
 * Holds the phone check used before sending codes, and a sender that posts phone, code type and
 * area number to smsRecord/sendSms. On success the get-code button is disabled and counts down 60
 * seconds, showing the seconds left, then becomes clickable again. The owner must call cancel when
 * it goes away, so the timer stops touching the view.
 */
package com.lantenex.jxycdriver.ui.user

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.isPhone
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import org.jetbrains.anko.toast

/**
 * 检查手机号：中国区号按手机号格式，其他区号至少 8 位；不对时提示并返回 false
 */
fun Context.checkPhone(phone: String, prefix: String): Boolean {
    if (phone.isEmpty()) {
        toast(getString(R.string.error_phone_empty))
        return false
    }
    // With the China code the format is checked by isPhone. With any other code only the length
    // counts: 7 digits fail and 8 pass.
    if (if (prefix == getString(R.string.str_china_code)) !phone.isPhone() else phone.length < 8) {
        toast(getString(R.string.error_phone_format))
        return false
    }
    return true
}

/**
 * 发送短信验证码（smsRecord/sendSms），成功后按钮倒计时 60 秒。
 * codeType：1 注册，2 找回密码
 */
class SmsCodeSender(private val activity: BaseActivity, private val tvGetCode: TextView, private val codeType: String) {

    /**
     * Ticks every second for 60 seconds. The label shows whole seconds left, so 42500 ms shows 42.
     */
    private val countDownTimer = object : CountDownTimer(60 * 1000L, 1000) {
        override fun onFinish() {
            tvGetCode.text = "重新获取"
            tvGetCode.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tvGetCode.text = String.format("%s", millisUntilFinished / 1000)
        }
    }

    /**
     * Does no phone check itself. A failed request leaves the button enabled and the timer idle.
     */
    fun send(phone: String, areaNo: String) {
        activity.showDialog()
        val params = mapOf("phone" to phone, "codeType" to codeType, "areaNo" to areaNo)
        ApiEndpoints.apiService.postMap("smsRecord/sendSms", params).applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(activity) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show()
                        tvGetCode.isEnabled = false
                        countDownTimer.start()
                    }
                })
    }

    fun cancel() {
        countDownTimer.cancel()
    }
}
