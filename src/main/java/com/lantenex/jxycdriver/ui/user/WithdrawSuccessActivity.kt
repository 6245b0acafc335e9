/*
 * Shows a fixed confirmation that a withdrawal request was submitted and reports which button
 * closed the screen back to the caller.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_success_info.*

class WithdrawSuccessActivity : BaseTitleActivity() {
    // Set only by the continue button; finish() reads it to pick the result.
    private var continueBuy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success_info)
        title = "完成提现"
        tv_state.text = "成功提交提现申请"
        tv_info.text = "等待平台审核打款"
        tv_continue_buy.text = "继续提现"
        tv_tip1.text = "审核通过后2-7个工作日内完成打款"
        tv_tip2.text = "如遇到问题请及时联系平台客服"
        tv_continue_buy.setOnClickListener {
            continueBuy = true
            finish()
        }
        tv_back_wallet.setOnClickListener { finish() }
    }

    // Both paths return RESULT_OK, and only the continue path adds extra type = 1. The caller must
    // check that extra, not the result code, to tell the two buttons apart.
    override fun finish() {
        if (continueBuy) {
            val data = Intent()
            data.putExtra("type", 1)
            setResult(Activity.RESULT_OK, data)
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
