/*
 * Shows the logged-in driver's profile and passenger reviews. Two requests start together in
 * onCreate: driver/detail and the first twenty entries of driver/evaluateList. Their subscribers
 * receive this activity, and the companion functions write into its views and review list.
 * updateUserList converts the untyped list into Evaluate objects before the adapter refreshes.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Evaluate
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.lantenex.jxycdriver.ui.user.adapter.EvaluateAdapter
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_user_info.*

/**
 * 司机资料：头像、姓名、车辆、公司，完成订单数、取消率、余额，以及乘客评价
 */
class UserInfoActivity : BaseTitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val evaluates = ArrayList<Evaluate>()
    // Holds evaluates itself, so updateUserList refreshes it by editing that list and calling
    // notify.
    private val adapter = EvaluateAdapter(evaluates)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        setTitle("个人资料")
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        showDialog()
        ApiEndpoints.apiService.post("driver/detail", mapOf("id" to userId).toRequestBody())
                .applySchedulers().subscribe(UserDetailSubscriber(true, this, this, this))
        // Only page 1 is requested; this page has no load more.
        ApiEndpoints.apiService.post("driver/evaluateList",
                mapOf("driverId" to userId, "current" to "1", "size" to "20").toRequestBody())
                .applySchedulers().subscribe(UserListSubscriber(true, this, this, this))
    }

    companion object {
        fun userType(activity: UserInfoActivity): String? = UserTypeReader()

        fun updateStats(activity: UserInfoActivity, orderCount: String, cancelRate: Double, balance: Double) {
            activity.tv_order_count.text = orderCount
            // The rate is printed as Kotlin prints a Double: 2.5 gives "2.5%" and 3.0 gives
            // "3.0%".
            activity.tv_cancel_rate.text = "$cancelRate%"
            activity.tv_balance.text = balance.formatMoney()
        }

        /**
         * 评价列表（解析为 Any 的 JSON 数组）
         */
        fun updateUserList(activity: UserInfoActivity, list: ArrayList<Any?>?) {
            activity.evaluates.clear()
            // Turns the parsed list back into a JSON tree and reads it as Evaluate objects. A null
            // list gives no reviews. The anonymous TypeToken keeps the element type at runtime.
            activity.evaluates.addAll(Gson().fromJson<ArrayList<Evaluate>>(Gson().toJsonTree(list ?: arrayListOf<Any?>()),
                    object : TypeToken<ArrayList<Evaluate>>() {}.type))
            activity.adapter.notifyDataSetChanged()
        }
    }
}
