/*
 * Handles a user list response by caching it on the application and passing it to
 * UserInfoActivity.updateUserList. The showError flag decides whether failures show a toast.
 */
package com.lantenex.jxycdriver.ui.user

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.net.RespSubscriber

class UserListSubscriber(
        private val showError : Boolean ,
        private val requestHelper: RequestHelper,
        helper : RequestHelper ,
        private val activity: UserInfoActivity ) : RespSubscriber<Any>(helper)
{
    override fun onSuccess(result: Any?, message: String?) {
        // The result is cast to a list without a type check. A null result reaches the activity as
        // null, but the application cache gets an empty list instead.
        val userList = result as ArrayList<Any?>?
        val application = activity.application
        if (application is MApplication) {
            application.userList = userList ?: ArrayList<Any?>()
        }
        UserInfoActivity.updateUserList(activity, userList)
    }

    override fun showToast(): Boolean {
        return showError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
