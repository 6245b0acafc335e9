/*
 * Opens the detail screen for an order fetched by the main activity. On success it marks the
 * activity as having an order, then picks one of six screens by driver type ("2", "4" or anything
 * else) and by order state. States 8, 9, 15, 20, 21 and 22 go to that type's finished-detail
 * screen; any other state goes to its ongoing-detail screen. Each screen is started for a result
 * with request code 1, and the order is passed as the "data" extra.
 */
package com.lantenex.jxycdriver.ui

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import com.lantenex.jxycdriver.ui.express_car.OrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxycdriver.ui.special_car.SPOrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.taxi.TCOrderDetailActivity
import com.lantenex.jxycdriver.ui.taxi.TCOrderFinishedDetailActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Callback for order navigation
 */
class OrderNavigationCallback(
    private val showError: Boolean,
    private val loadingHelper: RequestHelper,
    baseHelper: RequestHelper,
    private val activity: MainActivity,
    private val order: Order
) : RespSubscriber<Order>(baseHelper) {

    /**
     * A null response does nothing and leaves the activity's hasOrder flag as it was.
     */
    override fun onSuccess(resp: Order?, message: String?) {
        resp?.let {
            // Set for every non-null response before any screen is launched, whatever the order's
            // state.
            activity.setHasOrder(true)

            if (activity.getDriverType() == "2") {
                // 快车司机
                if (it.state != 8 && it.state != 9 && 
                    it.state != 21 && it.state != 22 && 
                    it.state != 20 && it.state != 15) {
                    // For example, state 3 lands here, while state 15 goes to the finished-detail
                    // screen below.
                    AnkoInternals.internalStartActivityForResult(
                        activity,
                        OrderDetailActivity::class.java,
                        1,
                        arrayOf("data" to it)
                    )
                } else {
                    AnkoInternals.internalStartActivityForResult(
                        activity,
                        OrderFinishedDetailActivity::class.java,
                        1,
                        arrayOf("data" to it)
                    )
                }
            } else if (activity.getDriverType() == "4") {
                // 专车司机
                if (it.state != 8 && it.state != 9 && 
                    it.state != 21 && it.state != 22 && 
                    it.state != 20 && it.state != 15) {
                    AnkoInternals.internalStartActivityForResult(
                        activity,
                        SPOrderDetailActivity::class.java,
                        1,
                        arrayOf("data" to it)
                    )
                } else {
                    // The same six-state check as in the express branch decides between the
                    // special-car ongoing and finished screens.
                    AnkoInternals.internalStartActivityForResult(activity, SPOrderFinishedDetailActivity::class.java, 1, arrayOf("data" to it))
                }
            } else {
                // 出租车司机
                if (it.state != 8 && it.state != 9 && 
                    it.state != 21 && it.state != 22 && 
                    it.state != 20 && it.state != 15) {
                    AnkoInternals.internalStartActivityForResult(
                        activity,
                        TCOrderDetailActivity::class.java,
                        1,
                        arrayOf("data" to it)
                    )
                } else {
                    // Also reached for driver types other than "2" and "4", such as "1", because
                    // the outer else branch catches them all.
                    AnkoInternals.internalStartActivityForResult(activity, TCOrderFinishedDetailActivity::class.java, 1, arrayOf("data" to it))
                }
            }
        }
    }

    /**
     * Forwards the showError flag to the base subscriber as its toast setting.
     */
    override fun showToast(): Boolean = showError

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
