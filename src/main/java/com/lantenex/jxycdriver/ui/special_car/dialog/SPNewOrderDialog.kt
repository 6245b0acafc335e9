/*
 * Pops up a centered dialog-style screen for a pushed special-car order. It fills the text views
 * from the PushOrder extra, reads the order aloud through TTSController, and draws start and end
 * markers plus a driving route on the embedded map. A 30-second countdown closes the screen if the
 * driver does nothing, and tapping the action button posts driverId and orderId to the
 * respond-order endpoint for GrabOrderSubscriber. The companion's getMode and showOrder let code
 * outside the class read the "type" extra and load the grabbed order. The MapView lifecycle is
 * forwarded from the activity's own callbacks.
 */
package com.lantenex.jxycdriver.ui.special_car.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.StringWrapper
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.map.amaplib.util.TTSController
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RouteSearch
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.ui.special_car.net.SPApi
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.fragment_new_order.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

/**
 * 专车新订单：显示推送的订单和 30 秒倒计时，抢单（sp/driverOrder/responseOrder）后打开订单详情
 */
class SPNewOrderDialog : DialogActivity() {
    /**
     * Callers must put a PushOrder under "data"; the cast throws on first access otherwise.
     */
    private val order by lazy { intent.getSerializableExtra("data") as PushOrder }
    /**
     * Lazy so the map is taken from mapView only after setContentView has inflated it.
     */
    private val amap by lazy { mapView.map }
    /**
     * Kept so onDestroy can cancel the countdown; otherwise onFinish could still call finish after
     * the screen is gone.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_order)
        window.setGravity(Gravity.CENTER)
        // Width is 85% of the screen, so a 1080 px wide screen gives 918 px; the height wraps the
        // content.
        window.setLayout((CommonUtils.screenWidth(this) * 0.85).toInt(), wrapContent)
        setFinishOnTouchOutside(false)
        // The MapView must get onCreate with the saved state before the map is used in showRoute.
        mapView.onCreate(savedInstanceState)
        tv_close.setOnClickListener { finish() }
        tv_action.setOnClickListener { grabOrder() }

        // orderTime is parsed as "yyyy-MM-dd HH:mm", then rebuilt as TimeUtils' day text, a space,
        // and a "MM月dd日 HH:mm" rendering; the same string is shown and spoken.
        val time = TimeUtils.toMillis(order.orderTime, "yyyy-MM-dd HH:mm")
                .let { "${TimeUtils.dayText(it)} ${TimeUtils.format(it, "MM月dd日 HH:mm")}" }
        tv_distance.text = String.format(getString(R.string.str_start_distance), order.distance)
        tv_order_type.text = order.orderType
        tv_price.text = "${order.money.formatNumber()}元"
        tv_content1.text = time
        tv_content2.text = order.depAddress
        tv_content3.text = order.destAddress
        // A null or empty remark hides the fourth line instead of leaving a blank row.
        if (order.remark.isNullOrEmpty()) tv_content4.gone() else tv_content4.text = order.remark
        TTSController.getInstance(this).apply {
            init()
            // For speech the colon becomes 点 and 分 is appended, so a time part of 08:30 is read as
            // 08点30分.
            speak(String.format(getString(R.string.str_new_order_info), order.orderType, order.distance, order.depAddress, time.replace(":", "点") + "分"))
        }
        showRoute()
        // Ticks once per second for 30 seconds; when it runs out the screen closes without
        // grabbing the order.
        countDownTimer = object : CountDownTimer(30 * 1000L, 1000) {
            override fun onFinish() {
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 29,600 ms left shows "29S", a newline and 接单.
                val text = String.format("%sS\n接单", millisUntilFinished / 1000)
                // Everything but the last two characters (接单) is set to size 16 and bold; for
                // "29S\n接单" that is indices 0 to 4, so only the countdown line is emphasized.
                tv_action.text = StringWrapper(text).textSize(0, text.length - 2, 16).textStyle(0, text.length - 2, Typeface.BOLD).build()
            }
        }.start()
    }

    /**
     * 地图上画出起点、终点和驾车路线
     */
    private fun showRoute() {
        // Missing coordinates fall back to 0.0, so the markers and the route query still run.
        val start = LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
        val end = LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        // Clearing first stops markers or route overlays from piling up if the route is drawn
        // again.
        amap.clear()
        amap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_start)).position(LatLng(start.latitude, start.longitude)))
        amap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_end_pin)).position(LatLng(end.latitude, end.longitude)))
        // Single default driving strategy, with no waypoints or avoid areas.
        val query = RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(start, end), RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, "")
        // DriveRouteQueryFunction runs the search for this query inside flatMap; errors are only
        // printed, and rl_map is made visible only when a path comes back.
        Flowable.just(query).flatMap(DriveRouteQueryFunction(RouteSearch(this), query)).applySchedulers()
                .subscribe({ result ->
                    val path = result?.paths?.firstOrNull() ?: return@subscribe
                    // The path distance is divided by 1000 before formatting, so 12500 becomes
                    // 12.5.
                    tv_all_distance.text = String.format(getString(R.string.str_all_mill), path.distance / 1000)
                    // Node icons are off and the line is single-coloured; zoomToSpan fits both
                    // ends with a 30 dp margin.
                    DrivingRouteOverlay(this, amap, path, start, end).apply {
                        setNodeIconVisible(false)
                        setColorfulLine(false)
                        addToMap()
                        zoomToSpan(dip(30))
                    }
                    rl_map.visible()
                }, { it.printStackTrace() })
                .autoDispose(this)
    }

    private fun grabOrder() {
        showDialog()
        // Null driver or order ids are sent as empty strings; the loading dialog shown just before
        // is left for GrabOrderSubscriber to handle.
        ApiEndpoints.apiService.post(SPApi.RESPONSE_ORDER,
                mapOf("driverId" to (UserIdProvider() ?: ""), "orderId" to (order.orderId ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(GrabOrderSubscriber(true, this, this, this, this))
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // The MapView is paused before super, the reverse of the order in onResume.
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The timer is cancelled first so onTick stops writing into tv_action and onFinish cannot
        // call finish after destruction.
        countDownTimer?.cancel()
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * getMode returns the "type" extra, 0 when absent, and per its doc 1 means close right after a
     * successful grab; showOrder is for use after a successful grab.
     */
    companion object {
        /**
         * 1：抢单成功后直接关闭
         */
        @JvmStatic
        fun getMode(dialog: SPNewOrderDialog): Int = dialog.intent.getIntExtra("type", 0)

        /**
         * 抢单成功后取订单详情并打开
         */
        @JvmStatic
        fun showOrder(dialog: SPNewOrderDialog, orderId: String) {
            // Non-cancelable while the info for orderId loads; NewOrderSubscriber receives the
            // response.
            dialog.showDialog(canCancel = false)
            ApiEndpoints.apiService.post(SPApi.GET_ORDER_INFO, mapOf("orderId" to orderId).toRequestBody())
                    .applySchedulers()
                    .subscribe(NewOrderSubscriber(true, dialog, dialog, dialog))
        }
    }
}
