/*
 * Wallet screen that loads the driver's balance summary and links to income, deduction, settlement
 * and withdrawal screens. onCreate wires the buttons, calls showDialog, then calls getData.
 * getData posts the stored user id to "driver/wallet/home" and subscribes a WalletInfoSubscriber.
 * That subscriber writes the returned amounts into the balance and detail TextViews of the
 * activity it holds.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.util.optDouble
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.callback.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity

class MyWalletActivity : BaseTitleActivity() {
    /**
     * Read lazily, once per activity instance. It is null when no id is stored, which getData
     * turns into an empty id.
     */
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * Nested class rather than inner, so it reaches the screen's views only through the activity
     * passed in. showError decides whether RespSubscriber may show a toast, through showToast.
     */
    class WalletInfoSubscriber(private val showError: Boolean,
                               private val helper: RequestHelper,
                               reqHelper: RequestHelper,
                               private val activity: MyWalletActivity) : RespSubscriber<JsonObject>(reqHelper) {

        override fun showToast(): Boolean {
            return showError
        }

        /**
         * A null body leaves both TextViews untouched, so they keep whatever the layout defines.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            if (resp != null) {
                val balance = resp.optDouble("balanceMoney")
                val deducted = resp.optDouble("cancelOrderMoney")
                val orderTotal = resp.optDouble("orderMoney")
                val tvBalance = activity.findViewById<TextView>(R.id.tv_balance)
                tvBalance.text = "¥" + balance.formatMoney()
                val tvBalanceDetail = activity.findViewById<TextView>(R.id.tv_balance_detail)
                // Sums use the response keys orderMoney for total income and cancelOrderMoney for
                // deductions, each passed through formatMoney.
                tvBalanceDetail.text = "历史总收入¥${orderTotal.formatMoney()}，因取消订单等原因扣款¥${deducted.formatMoney()}"
            }
        }

        /**
         * Adds nothing beyond RespSubscriber's own error handling.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        title = "我的钱包"
        findViewById<TextView>(R.id.tv_income_detail).setOnClickListener {
            startActivity<IncomeDetailActivity>()
        }
        findViewById<TextView>(R.id.tv_deduct_money_detail).setOnClickListener {
            startActivity<DeductMoneyDetailActivity>()
        }
        findViewById<TextView>(R.id.tv_settlement_records).setOnClickListener {
            startActivity<SettlementRecordsActivity>()
        }
        // Without a stored card, withdrawing starts with binding one (then the trade password step).
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            // isNullOrEmpty treats a missing key and a stored empty string alike, so both lead to
            // card binding.
            if (MMKV.defaultMMKV().decodeString("bankCard").isNullOrEmpty()) startActivity<BindBankCardActivity>()
            else startActivity<WithdrawActivity>()
        }
        showDialog()
        getData()
    }

    private fun getData() {
        // The request body carries only the id field.
        val requestBody = mapOf("id" to (userId ?: "")).toRequestBody()
        ApiEndpoints.api.postJson("driver/wallet/home", requestBody)
                .applySchedulers()
                .subscribe(WalletInfoSubscriber(true, this, this, this))

    }
}
