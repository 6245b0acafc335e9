/*
 * Handles a successful order fetch from SPNewOrderDialog by replacing any open order-detail screen
 * with a new one for this order. Nothing happens if the order is null or the application is not an
 * MApplication.
 */
package com.lantenex.jxycdriver.ui.special_car.dialog

import android.app.Activity
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity
import org.jetbrains.anko.startActivityForResult

class NewOrderSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,
    helper: RequestHelper, private val dialog: SPNewOrderDialog
) : ResponseSubscriber<Order>(helper) {

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)
    }

    override fun onSuccess(resp: Order?, msg: String?) {
        val order = resp
        if (order == null){
            return
        }
        val app =  dialog.application
        if (app is MApplication){
            // Copying the list lets the screens below be finished without iterating the
            // application's own list while it may change.
            val activities = ArrayList<Activity?>(app.activities)
            val index = activities.indexOfFirst {
                it is SPOrderDetailActivity
            }
            if (index != -1){
                // have: close it and the screens above it, this dialog aside
                val res = activities.subList(index,activities.size-1)

                res.forEach {
                    it?.finish()
                }
            }
            // Request code 1 is used, with the order under the "data" extra. The dialog is
            // finished only after the new screen is started.
            dialog.startActivityForResult<SPOrderDetailActivity>(1, "data" to order)
            dialog.finish()
        }
    }
}
