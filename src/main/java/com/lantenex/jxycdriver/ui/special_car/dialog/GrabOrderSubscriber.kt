/*
 * Handles the reply to a grab-order request made from SPNewOrderDialog, showing errors only if the
 * constructor flag allows. On success it shows a toast and then either shows the order or closes
 * the dialog.
 */
package com.lantenex.jxycdriver.ui.special_car.dialog

import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber

class GrabOrderSubscriber(private val showError: Boolean, private val requestHelper: RequestHelper,
    helper: RequestHelper, private val dialog: SPNewOrderDialog, dialog1: SPNewOrderDialog
) : ResponseSubscriber<Any>(helper) {

    override fun shouldShowError(): Boolean {
        return showError
    }

    override fun onFailure(code: Int, msg: String) {
        super.onFailure(code, msg)

        // After the base handling, the dialog closes only when the message says the order was
        // already taken or already cancelled. Any other failure leaves it open.
        if (msg.contains("已接单")) {
            dialog.finish()
        } else if (msg.contains("已取消")) {
            dialog.finish()
        }
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        // The toast below is shown even when no id came back.
        val id = resp as String?
        val toast = Toast.makeText(dialog, "抢单成功", Toast.LENGTH_SHORT)
        toast.show()
        if (id == null){
            return
        }
        // Any mode other than 1 shows the grabbed order by its id. Mode 1 just closes the dialog.
        if (SPNewOrderDialog.getMode(dialog) != 1){
            SPNewOrderDialog.showOrder(dialog,id)
        }else{
            dialog.finish()
        }
    }
}
