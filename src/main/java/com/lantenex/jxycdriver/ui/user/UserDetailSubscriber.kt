/*
 * Fills the user detail views of a UserInfoActivity from a User response that arrives through
 * RespSubscriber's onSuccess callback. Views are looked up on the activity each time a response
 * arrives, so its layout must already be set. The showError flag passed in decides whether
 * failures show a toast.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.models.User

class UserDetailSubscriber(
        private val showError : Boolean ,
        private val requestHelper: RequestHelper,
        helper : RequestHelper,
        private val activity: UserInfoActivity )  :RespSubscriber<User>(helper)
{
    override fun onSuccess(result: User?, message: String?) {
        // A null result leaves the screen unchanged.
        val u = result
        if (u != null) {
            val headView = activity.findViewById<SimpleDraweeView>(R.id.headView)
            headView.setImageURI(u.avatar)
            val tv = activity.findViewById<TextView>(R.id.tv_name)
            tv.setText(u.driverName)
            val tvSex = activity.findViewById<TextView>(R.id.tv_name)
            tvSex.setSelected("女" == u.gender)
            val tvCarInfo = activity.findViewById<TextView>(R.id.tv_car_info)
            tvCarInfo.setText(u.vehicleNo + " " + u.brand + u.model)
            // The company line is filled only when the saved user type is not "2"; for type "2"
            // the view keeps its current text.
            if ("2" != UserInfoActivity.userType(activity)) {
                val tvCompany = activity.findViewById<TextView>(R.id.tv_company)
                tvCompany.setText(u.operatorName)
            }
            // Missing stats fall back to an empty order count and zero for the rates, so
            // updateStats never receives null.
            val orderCount = u.orderCount ?: ""
            val cancelRate = u.cancelRate ?: 0.0
            val balance = u.balance ?: 0.0
            UserInfoActivity.updateStats(activity, orderCount, cancelRate, balance)
        }
    }

    override fun showToast(): Boolean {
        return showError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
