/*
 * Shows the driver's stored phone number on a titled screen and lets them change it through a
 * dialog. getPhoneInfo reads the dialing code and number from the default MMKV store, masks the
 * number with hidePhone, and inserts both into a string resource for setPhoneStyle. It runs once
 * on create and again whenever the dialog reports success.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.utils.StringWrapper
import cn.kt.baselib.utils.hidePhone
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.dialogs.ChangeBoundPhoneDialog
import com.tencent.mmkv.MMKV

class MyPhoneActivity : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_phone)
        title = "手机号"
        findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            val changeBoundPhoneDialog = ChangeBoundPhoneDialog()
            // Only result code 1 re-reads storage; any other code leaves the shown number
            // unchanged.
            changeBoundPhoneDialog.setDialogListener { code, data ->
                if (code == 1) {
                    getPhoneInfo()
                }
            }
            changeBoundPhoneDialog.show(supportFragmentManager, "cbp")
        }
        getPhoneInfo()
    }

    private fun getPhoneInfo() {
        // If no code is stored, the text shows only "+" before the number.
        val phoneCode = MMKV.defaultMMKV().decodeString("userPhoneCode", "")
        val userPhone = MMKV.defaultMMKV().decodeString("userPhone").hidePhone()
        val phone = getString(R.string.str_current_phone, "+$phoneCode $userPhone")
        setPhoneStyle(phone)
    }

    private fun setPhoneStyle(text: String) {
        // Both styled calls span from offset 8 to the end, so the formatted resource text must be
        // at least 8 characters long.
        findViewById<TextView>(R.id.tv_phone).text = StringWrapper(text)
                .styled(8, text.length, 16)
                .styled(8, text.length)
                .build()
    }
}
