/*
 * Shows a pushed order as a dialog activity with a small fixed map, a spoken announcement and a
 * 30-second countdown, and lets the driver take the order or open its details. onCreate sizes the
 * window and map and wires the two buttons. It then calls setUI, which fills the texts, speaks,
 * draws the start and end markers and starts the timer, and then routeSearch, which computes a
 * driving route in the background and draws it over the markers. The type extra picks the flow: 2
 * makes the action button open details of the parent order, and any other value posts a take-order
 * request whose reply may lead on to getOrderDetail. The dialog closes from the close button, when
 * the countdown ends, or after these requests; touches outside and the back key do nothing.
 */
package com.lantenex.jxycdriver.ui.user.dialogs

import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Toast

import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.StringWrapper
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.visible

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ApiException
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import com.tencent.mmkv.MMKV

import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.map.amaplib.util.TTSController

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.fragment_new_order.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.wrapContent

class NewOrderDialog : DialogActivity() {
    /**
     * Precondition: the starting intent must carry a PushOrder under "data"; the cast is lazy, so
     * it happens at first use, which is setUI during onCreate.
     */
    private val order by lazy { intent.getSerializableExtra("data") as PushOrder }
    private val amap by lazy { mapView.map }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Defaults to 0 when the extra is absent, which takes the take-order path and then the
     * order-detail path, since only type 1 finishes after a successful take.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * Missing coordinates fall back to 0.0, so the marker and route use latitude and longitude
     * zero instead of failing.
     */
    private val startLatLng by lazy { LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0) }
    private val endLatLng by lazy { LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0) }
    /**
     * Parses the order time with the pattern yyyy-MM-dd HH:mm and rebuilds it as TimeUtils.dayText
     * followed by month, day and HH:mm; it is shown in tv_content1 and reused in the spoken text.
     */
    private val orderTime by lazy {
        TimeUtils.toMillis(order.orderTime, "yyyy-MM-dd HH:mm").run {
            "${TimeUtils.dayText(this)} ${TimeUtils.format(this, "MM月dd日 HH:mm")}"
        }
    }
    private val ttsController by lazy { TTSController.getInstance(this) }
    /**
     * Held so onDestroy can cancel it; otherwise onFinish could still call finish after the
     * activity is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The route overlay currently on the map, kept so the next drawDriveOverlay can remove it.
     */
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_order)

        //设置对话框的位置和大小
        window.setGravity(Gravity.CENTER)
        // Dialog width is 85% of the screen width, e.g. 1080 px gives 918 px; the height follows
        // the content.
        window.setLayout((CommonUtils.screenWidth(this) * 0.85).toInt(), wrapContent)
        // MapView must receive onCreate before the map is used; amap is lazy and is first read
        // below, after this call.
        mapView.onCreate(savedInstanceState)
        //设置外部点击是否能取消Dialog；
        setFinishOnTouchOutside(false)

        //设置地图高度
        mapView.layoutParams.height = (CommonUtils.screenWidth(this) * 0.85 / 2.8).toInt()
        // Map height is the dialog width divided by 2.8: for a 1080 px screen, 918 / 2.8 gives 327
        // px after truncation.
        mapView.requestLayout()

        //设置地图基本配置
        amap.uiSettings.isZoomControlsEnabled = false
        amap.uiSettings.isRotateGesturesEnabled = false
        amap.uiSettings.isScaleControlsEnabled = false
        amap.uiSettings.isTiltGesturesEnabled = false
        amap.uiSettings.isZoomGesturesEnabled = false
        amap.uiSettings.isCompassEnabled = false
        // With every gesture and control off, the map shows only the framing the code sets for the
        // markers and the route.
        amap.uiSettings.isScrollGesturesEnabled = false

        tv_close.setOnClickListener {
            finish()
        }

        tv_action.setOnClickListener {
            // Type 2 opens details of the parent order, passing an empty id if it is missing,
            // instead of taking this order.
            if (type == 2) {
                getOrderDetail(order.parentOrderId ?: "")
            } else {
                takeOrder()
            }
        }

        //初始化语音功能
        ttsController.init()

        //设置页面UI
        setUI()

        //路径规划
        routeSearch()
    }

    /** 设置倒计时样式*/
    private fun setTime(time: String) {
        // Sets size 16 and style 1 on everything except the last two characters, the label. For
        // "29S\n接单" (length 6) the range is 0 to 4, covering the seconds, the S and the line
        // break; for "9S\n接单" it is 0 to 3.
        tv_action.text = StringWrapper(time)
                .textSize(0, time.length - 2, 16)
                .textStyle(0, time.length - 2, 1)
                .build()
    }

    private fun setUI() {
        //格式化距离文字
        tv_distance.text = String.format(getString(R.string.str_start_distance), order.distance)
        tv_order_type.text = order.orderType
        //隐藏地图
        rl_map.gone()
        tv_price.text = "${order.money.formatNumber()}元"
        //语音内容
        val voice = String.format(getString(R.string.str_new_order_info), order.orderType, order.distance, order.depAddress, orderTime.replace(":", "点") + "分")
        // This call comes after ttsController.init() in onCreate. The colon is replaced and 分
        // appended, so a time of 08:30 is spoken as 08点30分.
        ttsController.speak(voice)
        tv_content1.text = orderTime
        tv_content2.text = order.depAddress
        tv_content3.text = order.destAddress
        // A null or empty remark hides the fourth line instead of showing an empty row.
        if (order.remark.isNullOrEmpty()) {
            tv_content4.gone()
        } else {
            tv_content4.visible()
            tv_content4.text = order.remark
        }

        //显示地图
        rl_map.visible()
        //地图上画出起点、终点标志
        drawMarker(startLatLng, endLatLng)

        //倒计时
        if (type == 2) {
            // Type 2 shows 30S with the details label at once; other types get their first text
            // from onTick.
            setTime(String.format("%sS\n详情", 30))
        }
        // Runs 30 seconds with one-second ticks; onFinish closes the dialog without any request,
        // so an order that was not acted on is simply dismissed.
        countDownTimer = object : CountDownTimer((30 * 1000).toLong(), 1000) {
            override fun onFinish() {
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (type == 2) {
                    // Integer division truncates, e.g. 29,400 ms left shows 29.
                    setTime(String.format("%sS\n详情", millisUntilFinished / 1000))
                } else {
                    setTime(String.format("%sS\n接单", millisUntilFinished / 1000))
                }
            }
        }
        countDownTimer?.start()
        tv_action.isEnabled = true
    }

    /**
     * Subscriber for the current route search, kept so a repeated routeSearch or onDestroy can
     * dispose it.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null
    private fun routeSearch() {
        val startPoint = LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
        val mRouteSearch = RouteSearch(this)
        val mQuery = RouteSearch.DriveRouteQuery(
                RouteSearch.FromAndTo(startPoint, LatLonPoint(order.destLat
                        ?: 0.0, order.destLon ?: 0.0)),
                RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, "")
        // Disposes any earlier search so only one result can draw a route.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable?.dispose()
        }
        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {

            }

            override fun onNext(t: DriveRouteResult?) {
                onRouteResult(t)
            }

            // Errors, including the null-result ApiException below, are only printed; the dialog
            // keeps working with just the markers.
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            // Only the first path is drawn; a null result or an empty path list leaves the map
            // with just the markers and tv_all_distance unchanged.
            fun onRouteResult(result: DriveRouteResult?) {
                val paths = result?.paths
                if (paths != null) {
                    if (paths.isNotEmpty()) {
                        val path = paths[0]
                        // The total distance text uses path.distance divided by 1000.
                        drawDriveOverlay(path, startPoint, LatLonPoint(order.destLat
                                ?: 0.0, order.destLon ?: 0.0))
                        //设置起点到终点距离
                        tv_all_distance.text = String.format(getString(R.string.str_all_mill), (path.distance / 1000).toFloat())
                    }
                }
            }
        }

        // calculateDriveRoute is the synchronous AMap call, so it runs inside flatMap after
        // ioScheduler(). The result goes through defaultScheduler() to mDisposable, whose
        // callbacks update views.
        Flowable.just(mQuery)
                .ioScheduler()
                .flatMap<DriveRouteResult> {
                    try {
                        val mRouteResult = mRouteSearch.calculateDriveRoute(mQuery)
                        if (mRouteResult != null) {
                            return@flatMap Flowable.just(mRouteResult)
                        } else {
                            // A null result becomes an error with code -1, so onError handles it
                            // like a thrown exception.
                            return@flatMap Flowable.error(ApiException(-1, "路径规划出错"))
                        }
                    } catch (e: Exception) {
                        return@flatMap Flowable.error(e)
                    }
                }
                .defaultScheduler()
                .subscribe(mDisposable!!)
        // Passed to autoDispose with this activity, in addition to the explicit dispose in
        // onDestroy.
        mDisposable?.autoDispose(this)
    }

    /**
     * 绘制路径
     */
    private fun drawDriveOverlay(path: DrivePath, start: LatLonPoint, end: LatLonPoint) {
        // The new overlay is added before the old one is removed. The camera then zooms to the
        // route with 30 dp padding, replacing the framing set by changeMapBounds.
        val overlay = DrivingRouteOverlay(this, amap,
                path, start, end)
        overlay.setNodeIconVisible(false)
        overlay.setColorfulLine(false)
        overlay.addToMap()
        //移除上一次绘制的路径
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
        drivingRouteOverlay?.zoomToSpan(dip(30))
    }

    /**
     * 绘制起点、终点
     */
    private fun drawMarker(start: LatLng, end: LatLng) {
        // Clears all markers and overlays. Because setUI runs before routeSearch in onCreate, this
        // happens before any route is drawn, so the route is not wiped.
        amap.clear()
        val startOptions = MarkerOptions()
        startOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.pin_start))
        startOptions.position(start)
        amap.addMarker(startOptions)
        val endOptions = MarkerOptions()
        endOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.ic_end_pin))
        endOptions.position(end)
        amap.addMarker(endOptions)
        changeMapBounds(start, end)
    }

    /**
     * 调整到合适视角
     */
    private fun changeMapBounds(start: LatLng, end: LatLng) {
        val builder = LatLngBounds.builder()
        builder.include(start)
        builder.include(end)
        // Frames the smallest box holding both points, with 30 dp padding.
        amap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder
                .build(), dip(30)))
    }

    private fun takeOrder() {
        showDialog()
        // Sends the driverId read from MMKV and the order id, which is an empty string when
        // missing.
        ApiEndpoints.apiService.post("ec/driverOrder/responseOrder",
                mapOf("driverId" to userId, "orderId" to (order.orderId
                        ?: "")).toRequestBody())
                .defaultScheduler()
                .subscribe(object : ResponseSubscriber<String>(this) {
                    override fun shouldShowError(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: String?, msg: String?) {
                        Toast.makeText(this@NewOrderDialog, "抢单成功", Toast.LENGTH_SHORT)
                                .show()
                        // The response string is used as the order id for getOrderDetail; type 1
                        // closes instead, and a null response leaves the dialog open.
                        if (resp != null) {
                            if (type != 1) {
                                getOrderDetail(resp)
                            } else {
                                finish()
                            }
                        }
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        // Only messages containing 已接单 or 已取消 close the dialog; any other failure
                        // leaves it open, so the button can be pressed again while the countdown
                        // runs.
                        if (msg.contains("已接单")) {
                            finish()
                        } else if (msg.contains("已取消")) {
                            finish()
                        }
                    }
                })
    }

    private fun getOrderDetail(orderId: String) {
        // The loading dialog cannot be cancelled while the detail request runs.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("ec/driver/getOrderInfo",
                mapOf("orderId" to orderId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : ResponseSubscriber<Order>(this) {
                    override fun shouldShowError(): Boolean {
                        return true
                    }

                    override fun onSuccess(resp: Order?, msg: String?) {
                        // Nothing happens unless resp is non-null and the application is
                        // MApplication; otherwise the dialog stays open until the countdown ends.
                        if (resp != null) {
                            if (application is MApplication) {
                                var index = -1
                                // Finds the first OrderDetailActivity in a copy of the activity
                                // list; -1 means none is open.
                                for ((i, a) in (application as MApplication).activities.toList().withIndex()) {
                                    if (a is OrderDetailActivity) {
                                        index = i
                                        break
                                    }
                                }
                                if (index != -1) {
                                    //关闭订单详情页及之后打开的页面（不含最上层）
                                    val topActivities = (application as MApplication).activities.toList()
                                    // With activities [A, OrderDetailActivity, B, this dialog],
                                    // index is 1 and subList(1, 3) finishes OrderDetailActivity
                                    // and B. The top entry is excluded, so this dialog is not
                                    // finished here; it closes below.
                                    for (activity in topActivities.subList(index, topActivities.size - 1)) {
                                        activity?.finish()
                                    }
                                }
                                // The detail page of this order is started with request code 1
                                // and this dialog closes.
                                startActivityForResult<OrderDetailActivity>(1, "data" to resp)
                                finish()
                            }
                        }
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                    }
                })
    }

    override fun onPause() {
        super.onPause()
        // MapView needs the host's lifecycle calls forwarded; onResume, onSaveInstanceState and
        // onLowMemory below do the same.
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onDestroy() {
        try {
            // Disposes the route search, destroys the MapView and cancels the timer; any exception
            // here is swallowed, so super.onDestroy still runs.
            if (mDisposable != null && !mDisposable!!.isDisposed) {
                mDisposable?.dispose()
            }
            mapView.onDestroy()
            countDownTimer?.cancel()
            countDownTimer = null
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    //屏蔽返回键
    override fun onBackPressed() {

    }
}
