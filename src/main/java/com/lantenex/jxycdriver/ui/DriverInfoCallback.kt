/*
 * Fills MainActivity's dashboard from a driver-info JSON response. It reads the vehicle and order
 * fields, stores workState in the activity, redraws the state view and sets the text views. Income
 * figures above 1000 are shown in thousands. Whatever the response holds, including null, it then
 * picks the taxi or special layout by the activity's driver type.
 */
package com.lantenex.jxycdriver.ui

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.net.RespSubscriber

/**
 * Callback for driver information updates
 */
class DriverInfoCallback(
    private val showError: Boolean,
    private val loadingHelper: RequestHelper,
    baseHelper: RequestHelper,
    private val activity: MainActivity
) : RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        resp?.let {
            val brand = JsonUtils.getString(it, "brand")
            val model = JsonUtils.getString(it, "model")
            val monthOrderCount = JsonUtils.getString(it, "monthOrderCount")
            val monthOrderMoney = JsonUtils.getDouble(it, "monthOrderMoney")
            val todayOrderCount = JsonUtils.getString(it, "todayOrderCount")
            val todayOrderMoney = JsonUtils.getDouble(it, "todayOrderMoney")
            val vehicleColor = JsonUtils.getString(it, "vehicleColor")
            val vehicleNo = JsonUtils.getString(it, "vehicleNo")

            // The state is stored first, and only then is the activity asked to redraw its
            // work-state view.
            activity.setWorkState(JsonUtils.getInt(it, "workState"))
            activity.updateWorkStateView()
            activity.findViewById<TextView>(R.id.tv_car_number).text = vehicleNo
            // Brand and model are joined with no space, then the colour follows after a space:
            // brand A, model B and colour white give "AB white".
            activity.findViewById<TextView>(R.id.tv_car_info).text = "$brand$model $vehicleColor"
            activity.findViewById<TextView>(R.id.tv_day_count).text = todayOrderCount
            activity.findViewById<TextView>(R.id.tv_month_count).text = monthOrderCount

            // Only values strictly above 1000 are scaled: 1000.0 shows as formatNumber(1000.0),
            // while 2500.0 becomes formatNumber(2.5) followed by "k".
            val todayMoneyText = if (todayOrderMoney > 1000.0) {
                String.format("%sk", CommonUtils.formatNumber(todayOrderMoney / 1000.0))
            } else {
                CommonUtils.formatNumber(todayOrderMoney)
            }
            activity.findViewById<TextView>(R.id.tv_day_income).text = todayMoneyText

            // Monthly income follows the same strictly-above-1000 rule as the daily figure.
            val monthMoneyText = if (monthOrderMoney > 1000.0) {
                String.format("%sk", CommonUtils.formatNumber(monthOrderMoney / 1000.0))
            } else {
                CommonUtils.formatNumber(monthOrderMoney)
            }
            activity.findViewById<TextView>(R.id.tv_money_income).text = monthMoneyText
        }

        // Show appropriate layout based on driver type
        if (activity.getDriverType() == "1") {
            // This branch sits outside the let block, so it runs even when resp is null; any
            // driver type other than "1" gets the special layout.
            activity.showTaxiLayout()
        } else {
            activity.showSpecialLayout()
        }
    }

    /**
     * Hands the constructor's showError flag to the base subscriber as its toast setting.
     */
    override fun showToast(): Boolean = showError

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
