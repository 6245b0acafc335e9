/*
 * Home screen that learns the driver type first and then picks every endpoint by it. onCreate
 * fires the driver-detail request and starts the socket. The detail response stores the type and
 * loads home data and the order list, which onResume reloads once the type is known. Work-state
 * and order-detail responses go to callback classes that receive this activity. The push socket
 * lives as long as this activity: it starts in onCreate, and onDestroy removes its listeners and
 * stops the service.
 */
package com.lantenex.jxycdriver.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.applySchedulers
import cn.velviren.netty.ConnectionState
import cn.velviren.netty.ServiceController
import cn.velviren.netty.ServiceOptions
import cn.velviren.netty.StateListener
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.HeartBeatHandler
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.models.User
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.contribution.ContributionActivity
import com.lantenex.jxycdriver.ui.express_car.OrderListActivity
import com.lantenex.jxycdriver.ui.special_car.SPOrderListActivity
import com.lantenex.jxycdriver.ui.special_car.net.SPApi
import com.lantenex.jxycdriver.ui.special_line.SLOrderListActivity
import com.lantenex.jxycdriver.ui.special_line.net.SLApi
import com.lantenex.jxycdriver.ui.taxi.TCOrderListActivity
import com.lantenex.jxycdriver.ui.taxi.api.TCApi
import com.lantenex.jxycdriver.ui.user.FeedBackActivity
import com.lantenex.jxycdriver.ui.user.MyBankCardActivity
import com.lantenex.jxycdriver.ui.user.MyPhoneActivity
import com.lantenex.jxycdriver.ui.user.MyWalletActivity
import com.lantenex.jxycdriver.ui.user.UserInfoActivity
import com.lantenex.jxycdriver.ui.user.adapter.HomeOrderAdapter
import com.tencent.mmkv.MMKV
import io.netty.handler.timeout.IdleStateHandler
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

/**
 * 首页：司机车辆与今日/本月数据，上班/下班，当前订单；连接推送 socket
 */
class MainActivity : BaseActivity() {

    /**
     * A value above 0 means on duty. Only setWorkState changes it; switchWorkState itself never
     * does.
     */
    private var mWorkState = 0
    private var mHasOrder = false
    /**
     * Null until the driver-detail response arrives; "1" to "4" select the business module as
     * listed at path().
     */
    private var driverType: String? = null
    /**
     * Read once on first use; an absent "userId" sends requests with an empty id.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") ?: "" }
    /**
     * The adapter keeps this exact list, so refreshes clear and refill it instead of replacing it.
     */
    private val orders = ArrayList<TripOrder>()
    private val orderAdapter = HomeOrderAdapter(orders)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        rv_order.layoutManager = LinearLayoutManager(this)
        rv_order.adapter = orderAdapter
        // Rows map one-to-one to orders, so the click position indexes the list directly.
        orderAdapter.setOnItemClickListener { _, position -> openOrder(orders[position]) }
        tv_work_state.setOnClickListener { switchWorkState() }
        tv_message.setOnClickListener { startActivity<MessageCenterActivity>() }
        // Does nothing while driverType is still null or is not one of the four modules.
        tv_order_list.setOnClickListener {
            when (driverType) {
                "1" -> startActivity<SLOrderListActivity>()
                "2" -> startActivity<OrderListActivity>()
                "3" -> startActivity<TCOrderListActivity>()
                "4" -> startActivity<SPOrderListActivity>()
            }
        }
        tv_wallet.setOnClickListener { startActivity<MyWalletActivity>() }
        tv_bank_card.setOnClickListener { startActivity<MyBankCardActivity>() }
        tv_phone.setOnClickListener { startActivity<MyPhoneActivity>() }
        tv_feedback.setOnClickListener { startActivity<FeedBackActivity>() }
        tv_user_info.setOnClickListener { startActivity<UserInfoActivity>() }
        tv_contribution.setOnClickListener { startActivity<ContributionActivity>() }
        getDriverDetail()
        (application as MApplication).startLocation()
        startSocket()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume driverType is still null, so the detail response does the first
        // load; later resumes refresh.
        if (driverType != null) {
            getHomeInfo()
            refreshOrderList()
        }
    }

    override fun onDestroy() {
        // Listeners are removed before the stop, so the disconnect the stop causes does not
        // trigger RECONNECT_ON_DISCONNECT.
        ServiceController.getInstance().removeMessageListener(PushMessageListener)
        ServiceController.getInstance().removeStateListener(RECONNECT_ON_DISCONNECT)
        ServiceController.getInstance().stopCoreService()
        super.onDestroy()
    }

    /**
     * 司机资料：保存司机类型（业务模块），再按类型请求首页数据和当前订单
     */
    private fun getDriverDetail() {
        ApiEndpoints.apiService.requestBody("driver/detail", mapOf("id" to userId).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<User>(this) {
                    override fun onSuccess(resp: User?, msg: String?) {
                        // A null response leaves driverType null. The loads below then fall to
                        // path()'s special-car branch, and later resumes skip refreshing.
                        driverType = resp?.driverType
                        // "userModule" is what PushMessageListener reads to choose the new-order
                        // dialog.
                        MMKV.defaultMMKV().encode("userModule", driverType)
                        MMKV.defaultMMKV().encode("userPhone", resp?.phone)
                        MMKV.defaultMMKV().encode("userPhoneCode", resp?.areaNo)
                        getHomeInfo()
                        refreshOrderList()
                    }
                })
    }

    /**
     * 业务模块对应的接口：1 专线，2 快车，3 出租车，4 专车
     */
    private fun path(sl: String, ec: String, tc: String, sp: String) = when (driverType) {
        "1" -> sl
        "2" -> ec
        "3" -> tc
        else -> sp
    }

    private fun getHomeInfo() {
        // path() picks by driverType: "2" uses "ec/driver/index", while null or any unknown type
        // lands on SPApi.HOME.
        ApiEndpoints.apiService.post(path(SLApi.HOME, "ec/driver/index", TCApi.HOME, SPApi.HOME),
                mapOf("driverId" to userId).toRequestBody())
                .applySchedulers()
                .subscribe(DriverInfoCallback(true, this, this, this))
    }

    fun refreshOrderList() {
        ApiEndpoints.apiService.post(path(SLApi.GET_SERVICE_ORDER_INFO, "ec/driver/getServiceOrderList",
                TCApi.GET_SERVICE_ORDER_INFO, SPApi.GET_SERVICE_ORDER_INFO), mapOf("driverId" to userId).toRequestBody())
                .applySchedulers()
                .subscribe(OrderListSubscriber(this, this))
    }

    /**
     * Nested so it can reach the activity's private list and adapter; it updates them on success
     * only.
     */
    private class OrderListSubscriber(private val activity: MainActivity, helper: RequestHelper) : RespSubscriber<ArrayList<TripOrder>>(helper) {
        override fun onSuccess(resp: ArrayList<TripOrder>?, msg: String?) {
            activity.orders.clear()
            // A null list counts as empty, which shows the empty view.
            activity.orders.addAll(resp ?: arrayListOf())
            activity.orderAdapter.notifyDataSetChanged()
            activity.getEmptyView().visibility = if (activity.orders.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun switchWorkState() {
        showDialog()
        // Asks for the opposite state: mWorkState 1 sends "0" (off duty), and 0 sends "1".
        val params = mapOf("driverId" to userId, "workState" to if (mWorkState > 0) "0" else "1")
        ApiEndpoints.apiService.post("driver/updateWorkState", params.toRequestBody())
                .applySchedulers()
                .subscribe(WorkStateCallback(true, this, this, this))
    }

    /**
     * 打开订单：专线打开行程详情，其他按行程的第一个订单的状态打开
     */
    private fun openOrder(trip: TripOrder) {
        // Special-line trips are fetched whole by parentOrderId; other modules fetch only the
        // trip's first order.
        if (driverType == "1") {
            ApiEndpoints.apiService.post(SLApi.GET_ORDER_INFO, mapOf("parentOrderId" to (trip.id ?: "")).toRequestBody())
                    .applySchedulers()
                    .subscribe(TripOrderCallback(true, this, this, this))
        } else {
            // A trip with no orders opens nothing.
            val order = trip.orderList?.firstOrNull() ?: return
            ApiEndpoints.apiService.post(path(SLApi.GET_ORDER_INFO, "ec/driver/getOrderInfo", TCApi.GET_ORDER_INFO, SPApi.GET_ORDER_INFO),
                    mapOf("orderId" to (order.id ?: "")).toRequestBody())
                    .applySchedulers()
                    .subscribe(OrderNavigationCallback(true, this, this, this, order))
        }
    }

    /**
     * 连接推送 socket：地址取自接口设置，空闲时发送心跳（带当前位置）
     */
    private fun startSocket() {
        ServiceController.getInstance().apply {
            // Host and port are whatever ApiEndpoints.init read at startup.
            init(this@MainActivity, ServiceOptions().setHost(ApiEndpoints.socketServer).setPort(ApiEndpoints.socketPort))
            // Installed before restartCoreService, so the connection it opens carries the idle
            // timer and the heartbeat handler. IdleStateHandler(0, HEART_BEAT_SECONDS, 0) fires
            // only on write idleness, because 0 disables the reader and all-idle checks.
            setPipelineInitializer { pipeline ->
                pipeline.addLast(IdleStateHandler(0, HEART_BEAT_SECONDS, 0))
                pipeline.addLast(HeartBeatHandler())
            }
            // Both listeners are single shared instances, so onDestroy removes exactly the ones
            // added here.
            addMessageListener(PushMessageListener)
            addStateListener(RECONNECT_ON_DISCONNECT)
            restartCoreService()
        }
    }

    fun getWorkState(): Int = mWorkState

    fun setWorkState(state: Int) {
        mWorkState = state
    }

    fun updateWorkStateView() {
        // The button names the opposite action: while on duty it reads "下班" (go off duty).
        tv_work_state.text = if (mWorkState > 0) "下班" else "上班"
        tv_work_info.text = if (mWorkState > 0) "工作中，可接收新订单" else "休息中，不接收新订单"
    }

    fun getDriverType(): String? = driverType

    fun setHasOrder(hasOrder: Boolean) {
        mHasOrder = hasOrder
    }

    /**
     * Used by OrderListSubscriber to toggle the empty placeholder.
     */
    fun getEmptyView(): View = tv_empty

    fun showTaxiLayout() {
        tv_order_title.text = "当前行程"
    }

    fun showSpecialLayout() {
        tv_order_title.text = "当前订单"
    }

    companion object {
        /** 写空闲多少秒发送一次心跳 */
        const val HEART_BEAT_SECONDS = 5

        /** 连接断开后重连 */
        private val RECONNECT_ON_DISCONNECT = StateListener { state ->
            if (state == ConnectionState.DISCONNECTED) ServiceController.getInstance().reconnect()
        }
    }
}
