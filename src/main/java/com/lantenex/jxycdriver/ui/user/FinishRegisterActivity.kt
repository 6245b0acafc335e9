/*
 * Final screen of registration, with the left title button hidden and back presses ignored. The
 * only way out is tv_sure, which reports RESULT_OK and finishes.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_finish_register.*

class FinishRegisterActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_register)
        setTitle("完成注册流程")
        CommonUtils.hideView(tv_left)
        tv_sure.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // The empty body swallows the back key, keeping the user here until tv_sure is pressed.
    override fun onBackPressed() {
    }
}
