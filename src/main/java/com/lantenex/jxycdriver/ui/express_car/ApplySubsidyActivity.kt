/*
 * Shows the seat subsidy figures for the trip order passed in the intent and lets the driver apply
 * for it. onCreate shows a dialog and fetches the subsidy summary. The response fills four labels
 * and decides from auditState whether the apply button is usable. Clicking the button posts the
 * application. On success, the activity opens the confirmation screen and finishes. Both requests
 * send only the order id as parentOrderId.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.os.Bundle
import cn.kt.baselib.util.optInt
import cn.kt.baselib.util.optString
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.HttpManager
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.callback.toRequestBody
import kotlinx.android.synthetic.main.activity_apply_subsidy.*
import org.jetbrains.anko.startActivityForResult

class ApplySubsidyActivity : BaseTitleActivity() {
    /**
     * Read once, on first use. The non-null cast requires the caller to put a TripOrder under
     * "data"; any other value makes the cast throw.
     */
    private val order by lazy { intent.getSerializableExtra("data") as TripOrder }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy)

        setTitle("申请空补")

        tv_apply.setOnClickListener {
            applySubsidy()
        }

        showDialog()

        loadSubsidies()
    }

    private fun loadSubsidies() {
        // A null id is sent as an empty string rather than skipping the request.
        val parentOrderId = order.id ?: ""

        HttpManager.apiService
                .post("driverOrder/getSeatSubsidies", mapOf("parentOrderId" to parentOrderId).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        if (resp != null) {
                            val applyCost = resp.optString("applyCost")
                            val applyMoney = resp.optString("applyMoney")
                            val applyNum = resp.optInt("applyNum")
                            val totalSeatNum = resp.optInt("totalSeatNum")
                            val auditState = resp.optInt("auditState")

                            // The seated count is derived as total seats minus empty seats. For
                            // example, totalSeatNum 5 and applyNum 2 give 3.
                            tv_passengers_count.text = "已坐人数    ${totalSeatNum - applyNum}"
                            tv_empty_count.text = "空  位  数    $applyNum"
                            tv_unit_subsidy.text = "单空补贴    ¥$applyCost"
                            tv_all_subsidy.text = "补贴总额    ¥$applyMoney"

                            // The button is revealed only after a successful response with a body;
                            // a null body leaves the labels and the button untouched.
                            tv_apply.visible()

                            // Only state 0 allows applying. State 1 shows the request as applied,
                            // and every other value is shown as in progress, also disabled.
                            when (auditState) {
                                0 -> {
                                    tv_apply.isEnabled = true
                                    tv_apply.text = "立即申请"
                                }
                                1 -> {
                                    tv_apply.isEnabled = false
                                    tv_apply.text = "已申请"
                                }
                                else -> {
                                    tv_apply.isEnabled = false
                                    tv_apply.text = "申请中..."
                                }
                            }
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    private fun applySubsidy() {
        // Each click sends a new request with a fresh dialog. The button is not disabled here, so
        // it stays enabled while the request runs.
        val parentOrderId = order.id ?: ""

        showDialog()

        HttpManager.apiService
                .post("driverOrder/applySeatSubsidies", mapOf("parentOrderId" to parentOrderId).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // The response body is ignored. Finishing right after the start leaves the
                        // confirmation screen in place of this one.
                        startActivityForResult<ApplySubsidySuccessActivity>(0)
                        finish()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }
}
