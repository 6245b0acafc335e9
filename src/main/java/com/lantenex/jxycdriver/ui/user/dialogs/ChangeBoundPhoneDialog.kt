/*
 * Lets a driver rebind their phone number: they pick a country code in another screen, request an
 * SMS code, then submit the new number with that code. The countryCode field is shared by every
 * step: it picks the validation rule and is sent with both requests. A successful SMS request
 * disables the get-code button and starts countDownTimer, which re-enables it after 60 seconds. A
 * successful update saves the phone and area code to MMKV, passes the phone to dialogListener and
 * closes the dialog.
 */
package com.lantenex.jxycdriver.ui.user.dialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.fragment.BaseDialogFragment
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.user.SelectCountryCodeActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip

/**
 * 更改绑定手机号
 */

class ChangeBoundPhoneDialog : BaseDialogFragment<String>() {

    /**
     * Read from MMKV only on first access, which happens when callChangePhone builds its request
     * parameters, so later changes to the stored value are not seen by this instance.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Replaced by the code returned from SelectCountryCodeActivity. It is compared with
     * R.string.str_china_code to decide how the phone number is validated.
     */
    private var countryCode: String = "86"  // 默认中国

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The size is applied here because the dialog window exists by this point. The 280 by 230
        // dp size is converted to pixels for the current screen.
        dialog?.window?.setLayout(requireActivity().dip(280), requireActivity().dip(230))
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_change_bound_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 关闭按钮
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            this.dismissAllowingStateLoss()
        }

        // 国家区号
        view.findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Request code 1 must match the check in onActivityResult, or the chosen code is
            // ignored.
            startActivityForResult(Intent(requireActivity(), SelectCountryCodeActivity::class.java), 1)
        }

        // 获取验证码
        view.findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            callSendSms()
        }

        // 确认更新
        view.findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            callChangePhone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection or a missing Intent leaves countryCode and the prefix label
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            countryCode = data.getStringExtra("code")

            val tvPrefix: TextView = requireView().findViewById(R.id.tv_prefix)
            tvPrefix.text = getString(R.string.str_country_code, countryCode)
        }
    }

    /**
     * 发送验证码
     */
    private fun callSendSms() {
        // Checks run in order. An empty field is rejected first. With the China code the number
        // must pass CommonUtils.isValidPhone; with any other code the trimmed number only needs 8
        // or more characters, so "1234567" fails and "12345678" passes.
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (countryCode == getString(R.string.str_china_code)) {
            if (!CommonUtils.isValidPhone(phone)) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The progress indicator is shown before the request; the dialog itself is passed to the
        // subscriber as its RequestHelper.
        showPD()

        val params = mapOf("phone" to phone, "codeType" to "14", "areaNo" to countryCode)
        CommonUtils.applySchedulers(ApiEndpoints.apiService.postMap("smsRecord/sendSms", params)).subscribe(SendSmsSubscriber(true, this, this, this))
    }

    /**
     * Receives the dialog twice as a RequestHelper and once as itself, so it can reach the button
     * and the timer. showError decides whether RespSubscriber shows error toasts.
     */
    class SendSmsSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,
                            helper: RequestHelper, private val dialog: ChangeBoundPhoneDialog) : RespSubscriber<JsonObject>(helper) {

        override fun showToast(): Boolean = showError

        override fun onError(code: Int, msg: String) { super.onError(code, msg) }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(dialog.requireActivity(), "发送成功", Toast.LENGTH_SHORT).show()

            val tvGetSmsCode: TextView = dialog.requireView().findViewById(R.id.tv_get_code)
            // Disabling the button blocks another SMS request until SmsCountDownTimer.onFinish
            // enables it again.
            tvGetSmsCode.isEnabled = false
            dialog.countDownTimer.start()
        }
    }

    /**
     * Counts down 60000 ms in 1000 ms steps.
     */
    private val countDownTimer = SmsCountDownTimer(60 * 1000.toLong(), 1000)

    private inner class SmsCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        // Restores the button text and enables it, so a new code can be requested.
        override fun onFinish() {
            val tvGetCode :TextView = requireView().findViewById(R.id.tv_get_code)
            tvGetCode.text = "重新获取"
            tvGetCode.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            val tvGetCode :TextView = requireView().findViewById(R.id.tv_get_code)
            // Shows whole seconds left, using integer division: 59400 ms shows "59".
            tvGetCode.text = String.format("%s", millisUntilFinished / 1000)
        }
    }

    /**
     * Repeats the same phone checks as callSendSms, so a number is judged the same way at both
     * steps.
     */
    private fun callChangePhone() {
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (countryCode == getString(R.string.str_china_code)) {
            if (!CommonUtils.isValidPhone(phone)) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The code is not trimmed. It must be non-empty and at least 4 characters long; longer
        // codes are accepted.
        val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isEmpty()) {
            Toast.makeText(requireActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (code.length < 4) {
            Toast.makeText(requireActivity(), "请输入4位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        showPD()
        // Unlike the SMS request, this is sent as a request body built by toRequestBody. driverId
        // comes from the lazily read userId.
        val params = mapOf("newPhone" to phone, "newAreaNo" to countryCode, "driverId" to userId, "code" to code)
        CommonUtils.applySchedulers(ApiEndpoints.apiService.postBody("driver/safeZone/updatePhone", params.toRequestBody())).subscribe(UpdatePhoneSubscriber(true, this, this, this, phone))
    }

    class UpdatePhoneSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper, helper: RequestHelper,
                                private val dialog: ChangeBoundPhoneDialog, private val phone: String) : RespSubscriber<JsonObject>(helper) {

        override fun showToast(): Boolean = showError

        override fun onError(code: Int, msg: String) { super.onError(code, msg) }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(dialog.requireActivity(), "手机号更新成功", Toast.LENGTH_SHORT).show()
            // Stores the submitted phone and the dialog's countryCode as it is when the response
            // arrives.
            MMKV.defaultMMKV().encode("userPhone", phone)
            MMKV.defaultMMKV().encode("userPhoneCode", dialog.countryCode)

            // Listeners receive 1 together with the new phone, and then the dialog closes.
            dialog.dialogListener?.onClick(1, phone)
            dialog.dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelling stops further onTick and onFinish calls, which look up views through
            // requireView. Any exception from cancel is caught and only printed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
