/*
 * Collects the cardholder's name, ID number, bank card number and bank name, checks them, and
 * posts them to the wallet bind-bank endpoint with the driver id read from MMKV. The card number,
 * ID number and name are Base64-encoded before sending. On success the nested subscriber writes
 * the card number, bank name and name into MMKV in their encoded form. It then finishes this
 * activity with RESULT_OK so the caller can react.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.callback.toRequestBody
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_change_bank_card.*
import org.jetbrains.anko.toast

class ChangeBankCardActivity : BaseTitleActivity() {

    /**
     * Read from MMKV on first access and then reused for every submit while this activity lives.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_bank_card)
        setTitle("更换银行卡")
        tv_next.setOnClickListener { submitBankCard() }
    }

    /**
     * Fields are checked in screen order, and the first failure shows its toast and returns, so
     * one tap shows at most one message. For example, a 17-character ID passes the empty check but
     * fails the 15-or-18 length check.
     */
    private fun submitBankCard() {
        val name = et_name.text.toString().trim()
        if (name.isEmpty()) {
            toast("持卡人姓名不能为空")
            return
        }
        val idCard = et_id_card.text.toString().trim()
        if (idCard.isEmpty()) {
            toast("身份证号不能为空")
            return
        }
        if (idCard.length != 15 && idCard.length != 18) {
            toast("身份证格式不正确")
            return
        }
        val bankCard = et_bank_card.text.toString().trim()
        if (bankCard.isEmpty()) {
            toast("银行卡号不能为空")
            return
        }
        // Only a lower bound on length: 19 digits pass and 15 digits are rejected.
        if (bankCard.length < 16) {
            toast("请输入正确银行卡号")
            return
        }
        val bankName = et_bank_name.text.toString().trim()
        if (bankName.isEmpty()) {
            toast("银行名称不能为空")
            return
        }
        // NO_WRAP keeps each encoded value on one line with no trailing newline inside the request
        // body.
        val cardNo = Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
        val encodedIdCard = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP)
        val encodedName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
        showDialog()
        // The activity is passed three times: twice as a RequestHelper and once as the screen to
        // finish. cardNo and encodedName are the encoded forms, so MMKV ends up holding encoded
        // values.
        ApiEndpoints.apiService.bindBank("driver/wallet/bindBank", mapOf(
                "driverId" to userId,
                "bankName" to bankName,
                "cardNo" to cardNo,
                "idCard" to encodedIdCard,
                "ownerName" to encodedName).toRequestBody())
                .applySchedulers()
                .subscribe(BindBankSubscriber(true, this, this, this, cardNo, bankName, encodedName))
    }

    /**
     * Handles the bind response. The card number, bank name and name it is given are saved to MMKV
     * only after the server reports success.
     */
    class BindBankSubscriber(private val showError: Boolean,
                             private val helper: RequestHelper,
                             req: RequestHelper,
                             private val activity: ChangeBankCardActivity,
                             private val cardNo: String,
                             private val bankName: String,
                             private val userName: String) : ResponseSubscriber<JsonObject>(req) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            MMKV.defaultMMKV().encode("bankCard", cardNo)
            MMKV.defaultMMKV().encode("bankName", bankName)
            MMKV.defaultMMKV().encode("bankCardUserName", userName)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * Returns the constructor flag, which the activity always sets to true.
         */
        override fun shouldShowError() = showError

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
        }
    }
}
