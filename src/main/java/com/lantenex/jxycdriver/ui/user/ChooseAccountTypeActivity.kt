/*
 * Lets a registering driver pick one of four service types. Each card writes its module id into
 * the RegisterBody taken from the intent and forwards that same object to RegisterInfoActivity
 * with request code 0. When that screen returns RESULT_OK, this one also returns RESULT_OK and
 * closes, so success travels back along the registration chain.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import cn.kt.baselib.utils.StringWrapper
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.RegisterBody
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import kotlinx.android.synthetic.main.activity_choose_account_type.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

class ChooseAccountTypeActivity : BaseTitleActivity() {

    /**
     * The cast throws if the "data" extra is missing or is not a RegisterBody. All four listeners
     * mutate this one instance.
     */
    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_account_type)
        setTitle("选择注册类型")
        ViewCompat.setElevation(tvECDriver, dip(8).toFloat())
        ViewCompat.setElevation(tvTaxiDriver, dip(8).toFloat())
        // In each text, the first pair of numbers equals the title length and the whole text
        // length. For example, for the taxi card, 5 characters of title plus 2 newlines plus 19
        // characters of subtitle gives 26. Changing the wording means updating these numbers.
        tvECDriver.text = StringWrapper("快车司机\n\n时间灵活，优享，快车多种选择").styled(4, 20, 12).styled(0, 4).build()
        tvTaxiDriver.text = StringWrapper("出租车司机\n\n在线接单，让您获得更多的订单，提升收入").styled(5, 26, 12).styled(0, 5).build()
        tvSLDriver.text = StringWrapper("城际司机\n\n在线接单，让您获得更多的订单，提升收入").styled(4, 25, 12).styled(0, 4).build()
        tvSCDriver.text = StringWrapper("专车司机\n\n在线接单，让您获得更多的订单，提升收入").styled(4, 25, 12).styled(0, 4).build()
        // The listeners differ only in the id set: express 2, taxi 3, intercity 1, premium 4.
        tvECDriver.setOnClickListener {
            registerBody.serviceModuleIds = "2"
            startActivityForResult<RegisterInfoActivity>(0, Pair("data", registerBody))
        }
        tvTaxiDriver.setOnClickListener {
            registerBody.serviceModuleIds = "3"
            startActivityForResult<RegisterInfoActivity>(0, Pair("data", registerBody))
        }
        tvSLDriver.setOnClickListener {
            registerBody.serviceModuleIds = "1"
            startActivityForResult<RegisterInfoActivity>(0, Pair("data", registerBody))
        }
        tvSCDriver.setOnClickListener {
            registerBody.serviceModuleIds = "4"
            startActivityForResult<RegisterInfoActivity>(0, Pair("data", registerBody))
        }
    }

    /**
     * The request code is not checked, so any RESULT_OK returned to this activity closes it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
