/*
 * Confirmation screen opened after a successful subsidy application; its confirm button simply
 * closes it, and the applying screen has already finished itself.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.os.Bundle
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_apply_subsidy_success.*

class ApplySubsidySuccessActivity : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy_success)

        setTitle("完成申请")

        tv_confirm.setOnClickListener { finish() }
    }
}
