/*
 * Screen where a driver picks a cancellation reason and submits it for the order whose id arrived
 * in the launching intent. Submitting checks the input, shows a dialog and posts the reason, any
 * note and the order id to the cancel endpoint. A successful reply, or an error saying the order
 * is already cancelled, returns RESULT_OK to the caller and closes the screen.
 */
package com.lantenex.jxycdriver.ui.taxi

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import cn.kt.baselib.utils.applySchedulers
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.callback.toRequestBody
import kotlinx.android.synthetic.main.activity_cancel_order.*

class TCCancelOrderActivity : BaseTitleActivity() {
    // Read on first use, which happens only when a request is built in submit.
    private val id by lazy { intent.getStringExtra("id") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        setTitle("取消原因")
        tv_submit.setOnClickListener { submit() }
    }

    // Checks run in order and stop at the first failure, so no request is sent unless a reason is
    // chosen.
    private fun submit() {
        val checkedId = rg.checkedRadioButtonId
        if (checkedId == View.NO_ID) {
            val toast = Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        val reasonMark = et_content.text.toString().trim()
        // Only the rb5 choice needs a typed description; other choices send the trimmed text even
        // when it is empty.
        if (rb5.isChecked && reasonMark.isEmpty()) {
            val toast = Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        // The reason sent is the checked button's visible label, not its view id.
        val reason = rg.findViewById<RadioButton>(checkedId).text.toString()
        showDialog()
        ApiEndpoints.apiService.post("tc/userOrder/cancelOrder", mapOf(
                "reason" to reason,
                "reasonMark" to reasonMark,
                "isCancelDriver" to "1",
                "orderId" to id
        ).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<String>(this) {
                    override fun onSuccess(resp: String?, msg: String?) {
                        Toast.makeText(this@TCCancelOrderActivity, "订单取消成功", Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast() = true

                    override fun onError(code: Int, msg: String) {
                        // The base handler runs first, so the error is still handled normally
                        // before this screen may close.
                        super.onError(code, msg)
                        // An order that is already cancelled is treated as a successful cancel
                        if (msg.contains("订单已取消")) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                })
    }
}
