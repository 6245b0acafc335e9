/*
 * Lets the user choose a cancellation reason from a radio group, with an optional free-text
 * description, and posts it to the cancel-order endpoint. submit checks the input, builds the form
 * map using the order id from the launching intent, shows a dialog and subscribes
 * CancelOrderSubscriber. After a success, or a failure message saying the order is already
 * cancelled, the activity sets RESULT_OK and finishes.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.utils.applySchedulers

import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity

class CancelOrderActivity : BaseTitleActivity() {

    /**
     * Read on first use in submit, so the launching intent must carry an "id" extra; if it is
     * missing the value is null.
     */
    private val id by lazy {
        intent.getStringExtra("id")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)

        setTitle("取消原因")

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val checkedRadioButtonId = rg.checkedRadioButtonId
        // NO_ID means no button in the group is checked.
        if (checkedRadioButtonId == View.NO_ID) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }

        val etContent = findViewById<EditText>(R.id.et_content)
        val content = etContent.text.toString().trim()

        val rb5 = findViewById<RadioButton>(R.id.rb5)
        // Only the rb5 option requires a description; other reasons may send an empty reasonMark.
        if (rb5.isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }

        // The reason sent is the label of the checked button, looked up inside the group.
        val view = rg.findViewById<RadioButton>(checkedRadioButtonId)
        val reason = view.text.toString()

        val param = mapOf(
            "reason" to reason,
            "reasonMark" to content,
            "isCancelDriver" to "1",
            "orderId" to id
        )

        showDialog()
        val rep = ApiEndpoints.apiService.post("ec/userOrder/cancelOrder", param.toRequestBody())
        // The response goes to the subscriber with error display turned on.
        rep.applySchedulers().subscribe(CancelOrderSubscriber(showError = true, activity = this))
    }

    class CancelOrderSubscriber(
        private val showError: Boolean,
        private val activity: CancelOrderActivity
    ) : ResponseSubscriber<String>(activity) {
        override fun onSuccess(resp: String?, message: String?) {
            Toast.makeText(activity, "订单取消成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        override fun shouldShowError(): Boolean {
            return showError
        }

        override fun onFailure(code: Int, msg: String) {
            // The base failure handling runs first; the finish only happens afterwards.
            super.onFailure(code, msg)
            // An order that is already cancelled is treated like a successful cancellation
            if (msg.contains("订单已取消")) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }

    }


}
