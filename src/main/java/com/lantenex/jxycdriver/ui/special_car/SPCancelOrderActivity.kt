/*
 * Lets the driver pick a cancellation reason from radio group rg, optionally add text in
 * et_content, and post it to sp/userOrder/cancelOrder for the order id from the launching intent.
 * Input is checked first, then a dialog is shown and the request runs on schedulers from
 * CommonUtils. On success, or on a failure whose message contains the already-cancelled text, it
 * sets RESULT_OK and finishes.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import cn.kt.baselib.utils.CommonUtils
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_cancel_order.*
import okhttp3.ResponseBody

class SPCancelOrderActivity : BaseTitleActivity() {

    /**
     * Read once on first use; if the intent has no "id" extra, the request sends an empty orderId.
     */
    private val id: String? by lazy {
        intent.getStringExtra("id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        title = "取消原因"
        tv_submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val selectedId = rg.checkedRadioButtonId
        if (selectedId == View.NO_ID) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val mark = et_content.text.toString().trim()
        // rb5 requires a written description
        if (rb5.isChecked && mark.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The reason posted is the checked button's label text, not its view id, so editing the
        // layout text changes the value sent.
        val selectedBtn: RadioButton = rg.findViewById(selectedId)
        val reason = selectedBtn.text.toString()
        showDialog()
        // isCancelDriver is always sent as "1"; the map becomes the request body through
        // toRequestBody.
        val flowable: Flowable<ResponseBody> = ApiEndpoints.apiService.post("sp/userOrder/cancelOrder",
                mapOf("reason" to reason,
                        "reasonMark" to mark,
                        "isCancelDriver" to "1",
                        "orderId" to (id ?: "")).toRequestBody())
        CommonUtils.applySchedulers(flowable).subscribe(object : ResponseSubscriber<String>(this) {

            override fun onSuccess(resp: String?, msg: String?) {
                Toast.makeText(this@SPCancelOrderActivity, "订单取消成功", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }

            // Returning true lets the base subscriber show the error; onFailure still calls super
            // before checking the message.
            override fun shouldShowError(): Boolean = true

            // Any other failure keeps the screen open, so the driver can submit again.
            override fun onFailure(code: Int, msg: String) {
                super.onFailure(code, msg)
                // an order that is already cancelled is treated as success
                if (msg.contains("订单已取消")) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })
    }
}
