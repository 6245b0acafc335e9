/*
 * Shows the seat-subsidy figures for one parent order and lets the driver apply for that subsidy.
 * On creation it shows a progress dialog and posts the order id to getSeatSubsidies, and
 * SubsidyInfoCallback fills the text fields and sets the apply button from the audit state.
 * Tapping the button shows the dialog again and posts the same id to applySeatSubsidies. On
 * success, ApplySubsidyCallback opens the success screen and closes this one. Each callback
 * receives the activity itself as both RequestHelper arguments.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.util.optInt
import cn.kt.baselib.util.optString
import cn.kt.baselib.utils.visible
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.TripOrder
import kotlinx.android.synthetic.main.activity_apply_subsidy.*
import org.jetbrains.anko.startActivityForResult

class ApplySubsidyActivity : TitleActivity() {

    /**
     * Read from the "data" extra on first access; if the extra is missing or is not a TripOrder,
     * the cast throws.
     */
    private val order: TripOrder by lazy { intent.getSerializableExtra("data") as TripOrder }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy)
        setTitle("申请空补")
        tv_apply.setOnClickListener {
            applySubsidies()
        }
        showDialog()
        loadSubsidies()
    }

    /**
     * 加载补贴信息
     */
    private fun loadSubsidies() {
        // The body holds only parentOrderId, and a null order id is sent as an empty string.
        ApiEndpoints.apiService.request(
            "driverOrder/getSeatSubsidies",
            mapOf(
                "parentOrderId" to (order.id ?: "")
            ).toRequestBody()
        ).applySchedulers().subscribe(SubsidyInfoCallback(true, this, this, this))
    }

    /**
     * 申请空补
     */
    private fun applySubsidies() {
        showDialog()
        // Each tap sends a new request, and the button is enabled only when auditState is 0.
        ApiEndpoints.apiService.request(
            "driverOrder/applySeatSubsidies",
            mapOf(
                "parentOrderId" to (order.id ?: "")
            ).toRequestBody()
        ).applySchedulers().subscribe(ApplySubsidyCallback(true, this, this, this))
    }

    private class ApplySubsidyCallback(
        private val showError: Boolean,
        private val helper: RequestHelper,
        requestHelper: RequestHelper,
        private val activity: ApplySubsidyActivity,
    ) : RespSubscriber<JsonObject>(requestHelper) {
        /**
         * The first constructor flag is returned here, so passing true asks RespSubscriber to show
         * toasts.
         */
        override fun showToast(): Boolean = showError

        /**
         * The response body is ignored, so any successful reply counts as an accepted application.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // Calling finish() right after this start removes this screen, so backing out of the
            // success screen does not return here.
            activity.startActivityForResult<ApplySubsidySuccessActivity>(0)
            activity.finish()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    private class SubsidyInfoCallback(
        private val showError: Boolean,
        private val helper: RequestHelper,
        requestHelper: RequestHelper,
        private val activity: ApplySubsidyActivity,
    ) : RespSubscriber<JsonObject>(requestHelper) {
        override fun showToast(): Boolean = showError

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // On a null body, no field changes and the apply button keeps its current visibility.
            if (resp != null) {
                val applyCost = resp.optString("applyCost")
                val applyMoney = resp.optString("applyMoney")
                val applyNum = resp.optInt("applyNum")
                val totalSeatNum = resp.optInt("totalSeatNum")
                val auditState = resp.optInt("auditState")
                // The seated count is derived: totalSeatNum 4 with applyNum 1 displays 3, so
                // applyNum is the empty-seat count.
                activity.tv_passengers_count.text = "已坐人数    ${totalSeatNum - applyNum}"
                activity.tv_empty_count.text = "空  位  数    $applyNum"
                activity.tv_unit_subsidy.text = "单空补贴    ¥$applyCost"
                activity.tv_all_subsidy.text = "补贴总额    ¥$applyMoney"
                activity.tv_apply.visible()
                // An auditState of 0 enables applying and 1 shows the already-applied label; any
                // other value disables the button with the in-progress label.
                if (auditState == 0) {
                    activity.tv_apply.run { setEnabled(true); setText("立即申请") }
                } else if (auditState == 1) {
                    activity.tv_apply.run { setEnabled(false); setText("已申请") }
                } else {
                    activity.tv_apply.run { setEnabled(false); setText("申请中...") }
                }
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

}
