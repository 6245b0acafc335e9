/*
 * Lets the driver cancel an order by picking a reason from a radio group, with an optional note,
 * and posting it to the cancel endpoint. submit() checks the input, builds a form body with the
 * order id taken from the launching intent, and subscribes CancelOrderSubscriber. On success, that
 * subscriber reports back to the caller and closes the screen.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.callback.toRequestBody

class CancelOrderActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        setTitle("取消原因")
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }
    }

    /**
     * Stops at the first failed check with a toast. The written note is required only when rb5 is
     * the checked option.
     */
    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val rgId = rg.checkedRadioButtonId
        // checkedRadioButtonId is NO_ID (-1) when nothing in the group is checked.
        if (rgId == View.NO_ID) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val et = findViewById<EditText>(R.id.et_content)
        val reasonMark = et.text.toString().trim()
        // The last option requires a written description
        if (findViewById<RadioButton>(R.id.rb5).isChecked && reasonMark.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The reason sent is the visible label of the checked button, not its id, so changing a
        // label changes what the server receives.
        val rb = rg.findViewById<RadioButton>(rgId)
        val reason = rb.text.toString()
        // The dialog is shown only after both checks pass, so a rejected submit never shows it.
        showDialog()
        // isCancelDriver is always "1" here. If the intent had no "id" extra, orderId is sent as
        // an empty string rather than left out.
        val body = mapOf("reason" to reason,
                        "reasonMark" to reasonMark,
                        "isCancelDriver" to "1",
                        "orderId" to id.orEmpty()).toRequestBody()
        ApiEndpoints.apiService.post("sb/userOrder/cancelOrder", body)
                .applySchedulers()
                .subscribe(CancelOrderSubscriber(true, this, this,this))
    }

    // Shows a toast and closes the screen with RESULT_OK once the order is cancelled
    class CancelOrderSubscriber(
            private val showError: Boolean,
            private val helper: RequestHelper,
            private val requestHelper: RequestHelper,
            private val activity: CancelOrderActivity) : RespSubscriber<String>(requestHelper) {
        override fun onSuccess(resp: String?, msg: String?) {
            Toast.makeText(activity, "订单取消成功", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * Returns the flag given to the constructor, which decides whether the parent subscriber
         * shows error toasts.
         */
        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
    /**
     * Read once, on first access, from the intent extra "id". It stays null if the extra is
     * absent.
     */
    private val id: String? by lazy { intent.getStringExtra("id") }
}
