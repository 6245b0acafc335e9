/*
 * Confirmation screen opened after a subsidy application succeeds; its confirm button only closes
 * it, returning to the screen that was below the application screen.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxycdriver.R
import kotlinx.android.synthetic.main.activity_apply_subsidy_success.*

class ApplySubsidySuccessActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy_success)
        setTitle("完成申请")
        tv_confirm.setOnClickListener {

            finish()
        }
    }
}
