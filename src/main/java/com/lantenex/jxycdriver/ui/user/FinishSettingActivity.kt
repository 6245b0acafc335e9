/*
 * Completion screen after a three-step flow, with every step dot and label marked selected. Both
 * buttons finish with RESULT_OK, and tv_withdraw opens WithdrawActivity first.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.os.Bundle
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_finish_setting.*
import org.jetbrains.anko.startActivity

class FinishSettingActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_setting)
        setTitle(getString(R.string.user_finish_setting))
        tv_back_wallet.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        tv_withdraw.setOnClickListener {
            startActivity<WithdrawActivity>()
            // RESULT_OK is set on both paths, so the caller reacts the same way whether or not the
            // withdrawal screen was opened.
            setResult(Activity.RESULT_OK)
            finish()
        }
        // Selecting all three dots and labels shows each step as done.
        tv_dot_step1.isSelected = true
        tv_dot_step2.isSelected = true
        tv_dot_step3.isSelected = true
        tv_step1.isSelected = true
        tv_step2.isSelected = true
        tv_step3.isSelected = true
    }
}
