/*
 * Collects the card holder's name, ID number, bank card number and bank name, then checks them in
 * that order. It then starts SetTradePwdActivity with all four values plus the type extra. When
 * that screen returns RESULT_OK, this one passes RESULT_OK back to its own caller and closes. The
 * type value also decides whether the trade-password step of the progress indicator is drawn as
 * active.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.utils.CommonUtils

import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivityForResult

class BindBankCardActivity : BaseTitleActivity() {

    /**
     * Read lazily from the launching intent, so it is 0 when the extra is absent. It is forwarded
     * unchanged to the next screen.
     */
    private val type: Int by lazy {
        intent.getIntExtra("type", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            //客户姓名
            val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
            // Each check returns from the click handler, so only the first failing field gets a
            // toast and nothing is started.
            if (name.isEmpty()) {
                Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //客户身份证号
            val idCard = findViewById<EditText>(R.id.et_id_card).text.toString().trim()
            if (idCard.isEmpty()) {
                Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (!(idCard.length == 15 || idCard.length == 18)) {
                Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //银行卡号
            val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
            if (bankCard.isEmpty()) {
                Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (bankCard.length < 16) {
                Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //开户银行
            val bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
            if (bankName.isEmpty()) {
                Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (!bankName.contains("银行")) {
                Toast.makeText(this, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Request code 0 must match the check in onActivityResult, or the success result would
            // not close this screen.
            startActivityForResult<SetTradePwdActivity>(0, "name" to name, "idCard" to idCard, "bankCard" to bankCard, "bankName" to bankName, "type" to type)
        }

        updateTabStyles()
    }

    private fun updateTabStyles() {
        // Type 0 greys out the trade-password dot, label and connecting line. Any other value
        // draws them in the accent colour.
        if (type == 0) {
            CommonUtils.setStepInactive(findViewById(R.id.tv_dot_trade_pwd))
            CommonUtils.setStepInactive(findViewById(R.id.tv_set_trade_pwd))
            findViewById<View>(R.id.line2).backgroundColor = ContextCompat.getColor(this, R.color.color_b0b)
        } else {
            CommonUtils.setStepDotActive(findViewById(R.id.tv_dot_trade_pwd))
            CommonUtils.setStepTextActive(findViewById(R.id.tv_set_trade_pwd))
            findViewById<View>(R.id.line2).backgroundColor = ContextCompat.getColor(this, R.color.colorAccent)
        }

        // The bind-card step is always marked selected, whatever the type.
        findViewById<TextView>(R.id.tv_dot_bind_card).isSelected = true
        findViewById<TextView>(R.id.tv_bind_card).isSelected = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, leaves this screen open with its fields intact.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
