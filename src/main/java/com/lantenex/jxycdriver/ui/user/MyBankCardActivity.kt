/*
 * Shows the saved bank card by reading the holder name, bank name and card number from the default
 * MMKV store, with the name and number masked by CommonUtils. tv_change_card starts
 * ValidPhoneActivity with type 2 for a result, and a RESULT_OK return reloads the display from
 * MMKV.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_my_bank_card.*
import org.jetbrains.anko.startActivityForResult

class MyBankCardActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bank_card)
        setTitle("银行卡")
        tv_change_card.setOnClickListener {
            // Request code 0 is not checked in onActivityResult, so any RESULT_OK return triggers
            // a reload.
            startActivityForResult<ValidPhoneActivity>(0, "type" to 2)
        }
        getData()
    }

    // Card holder name and card number are stored Base64-encoded
    private fun getData() {
        val bankCard = MMKV.defaultMMKV().decodeString("bankCard", "")
        val bankName = MMKV.defaultMMKV().decodeString("bankName", "")
        val bankCardUserName = MMKV.defaultMMKV().decodeString("bankCardUserName", "")
        if (!bankCardUserName.isNullOrEmpty()) {
            // Decoded with NO_WRAP and turned into a String with the platform default charset. An
            // empty stored value leaves the layout's text in place.
            tv_name.text = CommonUtils.maskName(String(Base64.decode(bankCardUserName.toByteArray(), Base64.NO_WRAP)))
        }

        // Unlike the other two values, the bank name is stored as plain text and is set even when
        // empty.
        tv_bank_name.text = bankName
        if (!bankCard.isNullOrEmpty()) {
            tv_bank_card.text = CommonUtils.maskCardNumber(String(Base64.decode(bankCard.toByteArray(), Base64.NO_WRAP)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK reloads; a cancelled change keeps the current display.
        if (resultCode == Activity.RESULT_OK) {
            getData()
        }
    }
}
