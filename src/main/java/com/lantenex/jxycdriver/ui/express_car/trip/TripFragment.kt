/*
 * Runs one trip of a ride-hailing driver on an AMap map. It picks the first order in the trip
 * whose state is below 8 and walks it through states 3 to 7, from heading to the pickup through to
 * drop-off. Each swipe of slidingButton posts the step for the current state to the server, and on
 * success asks the hosting OrderDetailActivity to refresh. New data enters through onOrderChanged
 * or onTripOrder, both of which call refreshUI. refreshUI redraws markers, button text and camera
 * for the state and passes the next target to the application's routeTo. Route results arrive in
 * onCalculateRouteSuccess, which draws the path, starts GPS navigation and sends the position over
 * the socket.
 */
package com.lantenex.jxycdriver.ui.express_car.trip

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.show
import cn.map.amaplib.RouteCalculateListener
import cn.velviren.netty.ServiceController
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.navi.enums.NaviType
import com.amap.api.navi.model.AMapNaviPath
import com.amap.api.navi.view.RouteOverLay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.OnTrackLifecycleListener
import com.amap.api.track.TrackParam
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.ErrorForwardRespSubscriber
import com.lantenex.jxycdriver.callback.getCarIcon
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.HttpManager
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import com.lantenex.jxycdriver.ui.common.dialogs.NaviDialog
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_ec_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

/**
 * Registered with MApplication as route and location listener in onFirstVisibleToUser and removed
 * in onDestroy; the Handler callback drives the once-a-second waiting clock in state 5.
 */
class TripFragment : BaseFragment(), Handler.Callback, RouteCalculateListener, AMapLocationListener {
    private val moduleId: String by lazy { UserModuleProvider().orEmpty() }

    /**
     * The trip passed by newInstance under key "data"; its orderList holds each passenger's order
     * and is changed in place by onTripOrder. Without that argument the cast fails on first read.
     */
    private val pOrder: TripOrder by lazy { arguments?.getSerializable("data") as TripOrder }
    private val aMap by lazy { mapView.map }

    private var driverMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var drivingRouteOverlay: RouteOverLay? = null
    /**
     * Start of the passenger wait shown in state 5, in epoch milliseconds; taken from
     * order.waitTimeDriver when present, otherwise set the first time refreshEta runs in that
     * state.
     */
    internal var lastUploadTime: Long = 0
    /**
     * Keeps the saved state from onCreate because the map view is only created later, in
     * onFirstVisibleToUser.
     */
    var bundle: Bundle? = null
    private var smoothMarker: MovingPointOverlay? = null
    private var lastLocation: AMapLocation? = null
    private var reservedTime: Long = 0

    /**
     * Created on first use, with this fragment as the callback that handles message 0.
     */
    private val handler by lazy { Handler(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    /**
     * Sets up the map, click and swipe listeners, application callbacks and the active order once
     * the fragment first becomes visible; the map view gets the state saved in onCreate.
     */
    override fun onFirstVisibleToUser() {
        mapView.onCreate(bundle)
        aMap.run {
            uiSettings.apply {
                isZoomControlsEnabled = false
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
                setZoomInByScreenCenter(true)
                isGestureScaleByMapCenter = true
            }
            moveCamera(CameraUpdateFactory.zoomTo(15f))
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                @SuppressLint("InflateParams")
                override fun getInfoWindow(marker: Marker?): View? {
                    val view = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
                    view.find<TextView>(R.id.tv_content).text = marker?.snippet
                    return view
                }

                override fun getInfoContents(marker: Marker?): View? {
                    return null
                }
            })
            val style = MyLocationStyle()
            style.apply {
                strokeColor(Color.TRANSPARENT)
                radiusFillColor(Color.TRANSPARENT)
                myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
                myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
                interval(5000)
            }
            setMyLocationStyle(style)
            isMyLocationEnabled = true
        }
        tv_request_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
        }
        // Navigation is offered only in state 4 (to the pickup) and state 7 (to the destination),
        // starting from the application's last known position; other states only show a hint.
        tv_navi.setOnClickListener {
            when (order.state) {
                3 -> {
                    toast("请先点击出发前往预约地点,再开始导航")
                }
                4 -> {
                    // A zero latitude or longitude is treated as a missing pickup point, and no
                    // dialog is opened.
                    if (order.depLat == 0.0 || order.depLon == 0.0) {
                        toast("预约地点异常，无法导航")
                        return@setOnClickListener
                    }
                    val lngStart = LatLng(MApplication.latitude, MApplication.longitude)
                    val lngEnd = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
                    startNavi(lngStart, lngEnd, order.depAddress ?: "终点")
                }
                5 -> {
                    toast("请确认已接到乘客,再开始导航")
                }
                6 -> {
                    toast("请开始行程,再开始导航")
                }
                7 -> {
                    if (order.destLat == 0.0 || order.destLon == 0.0) {
                        toast("终点坐标异常，无法导航")
                        return@setOnClickListener
                    }
                    val lngStart = LatLng(MApplication.latitude, MApplication.longitude)
                    val lngEnd = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
                    startNavi(lngStart, lngEnd, order.destAddress ?: "终点")
                }
            }
        }
        // Each swipe first requires GPS to be on, then sends the one request that matches the
        // current state; any other state does nothing.
        slidingButton.setOnSwipeListener {
            if (!isGpsOpen()) {
                showOpenGpsDialog()
                return@setOnSwipeListener
            }
            when (order.state) {
                3 -> toDepAddress()
                4 -> arriveDepAddress()
                5 -> confirmOnCar()
                6 -> startTrip()
                7 -> endTrip()
            }
        }
        // Only an MApplication host registers this fragment for route and location callbacks and
        // seeds lat/lng; a zero coordinate means no fix yet, so startLocation is called instead of
        // moving the camera.
        if (activity?.application is MApplication) {
            (activity?.application as MApplication).apply {
                addRouteCalculateListener(this@TripFragment)
                addLocationListener(this@TripFragment)
                lat = MApplication.latitude
                lng = MApplication.longitude
                if (lat != 0.0 && lng != 0.0) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
                } else {
                    startLocation()
                }
            }
        }
        // The active order is the first one whose state is below 8, with null counted as 0.
        // Example: states [8, 5, 3] select the second order. If every order is at 8 or more, order
        // keeps its default and refreshUI is not called.
        if (pOrder.orderList?.isNotEmpty() == true) {
            val index = pOrder.orderList?.indexOfFirst { (it.state ?: 0) < 8 } ?: -1
            if (index != -1) {
                order = pOrder.orderList?.get(index) ?: Order()
                refreshUI()
            }
        }
    }

    /**
     * Replaces the active order and redraws; the trip list in pOrder is left as it was.
     */
    fun onOrderChanged(order: Order) {
        this.order = order
        refreshUI()
    }

    /**
     * Active order that every state check and request reads; until one is chosen it is a fresh
     * Order().
     */
    internal var order: Order = Order()
    /**
     * Tells the server the driver is heading to the pickup. Like the other step requests, it sends
     * order.orderId (empty if null), refreshes the activity on success and passes the error
     * callback's message to handleOrderCanceled.
     */
    private fun toDepAddress() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        HttpManager.api.post("ec/driverOrder/toDepAddress", mapOf("orderId" to orderId).toRequestBody())
                .applySchedulers()
                .subscribe(ErrorForwardRespSubscriber({ _, _ ->
                    (activity as? OrderDetailActivity)?.refresh()
                }, true, { _, msg -> handleOrderCanceled(msg) }, this, this))
    }

    /**
     * Checks only the GPS provider, so network location alone does not count; needs the fragment
     * to be attached to a context.
     */
    private fun isGpsOpen(): Boolean {
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The confirm callback does nothing; the dialog only informs the driver.
     */
    private fun showOpenGpsDialog() {
        val dialog = ConfirmDialog().withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
        dialog.setConfirmCallback { _, _ -> }
        dialog.show(childFragmentManager, "cd")
    }

    /**
     * Redraws for order.state. It first shows the button and hides tv_got_passenger so each state
     * starts from the same layout, then always refreshes the driver marker and stops the
     * activity's refresh indicator.
     */
    internal fun refreshUI() {
        slidingButton.show()
        tv_got_passenger.invisible()
        when (order.state) {
            3 -> {
                slidingButton.setText("出发前往预约地点")
                drawStartMarker()
                // Fits the pickup point and the driver position into view with 120 dp padding.
                changeMapBounds(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0), LatLng(lat, lng), 120)
                updateAMapTrack()
            }
            4 -> {
                slidingButton.setText("到达预约地点")
                drawStartMarker()
                updateAMapTrack()
            }
            5 -> {
                if (drivingRouteOverlay != null) {
                    drivingRouteOverlay!!.removeFromMap()
                }
                slidingButton.setText("接到该乘客")
                startMarker?.remove()
                startMarker = null
                // Starts the one-second wait clock; handleMessage keeps re-posting it while the
                // state stays 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                drivingRouteOverlay?.removeFromMap()
                // Stops the wait clock left over from state 5.
                handler.removeMessages(0)
                startMarker?.remove()
                startMarker = null
                // Orders still below state 6 have not boarded. With none left the trip can start;
                // otherwise the button is hidden and tv_got_passenger shown. Example: states [6,
                // 5] hide the button. A null list changes neither.
                val list = pOrder.orderList?.filter { (it.state ?: 0) < 6 }
                if (list?.isEmpty() == true) {
                    slidingButton.setText("开始行程")
                } else if (list != null) {
                    slidingButton.gone()
                    tv_got_passenger.show()
                }
            }
            7 -> {
                startMarker?.remove()
                drawEndMarker()
                slidingButton.setText("送达该乘客")
                updateAMapTrack()
                // Device-sensor location mode is set on the track client before getTrackInfo
                // starts the track or resumes it.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                getTrackInfo()
            }
        }
        refreshEta()

        if (activity is OrderDetailActivity) {
            (activity as OrderDetailActivity).setRefreshing(false)
        }
    }

    /**
     * Creates the start marker once and reuses it. States above 6 show a pin labelled with the
     * pickup address; lower states show the booking icon.
     */
    private fun drawStartMarker() {
        if (startMarker == null) {
            startMarker = aMap.addMarker(MarkerOptions().apply { anchor(0.5f, 0.75f) })
        }
        if ((order.state ?: 0) > 6) {
            val view = layoutInflater.inflate(R.layout.view_map_pin, null)
            view.find<TextView>(R.id.tv_content).apply {
                setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
                text = order.depAddress
            }
            startMarker?.setIcon(BitmapDescriptorFactory.fromView(view))
        } else {
            startMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        }
        val lngPos = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        startMarker?.position = lngPos
        startMarker?.isClickable = false
    }

    /**
     * Copies the new trip's orders into pOrder's existing list instead of replacing pOrder, then
     * redraws with the active order unchanged; a null new list leaves pOrder's list empty.
     */
    fun onTripOrder(order: TripOrder) {
        pOrder.orderList?.clear()
        order.orderList?.let { pOrder.orderList?.addAll(it) }
        refreshUI()
    }

    /**
     * Rebuilds the destination marker on every call and removes the old one, so the label follows
     * order.destAddress.
     */
    private fun drawEndMarker() {
        if (endMarker != null) {
            endMarker!!.remove()
        }
        val markerOption = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        view.find<TextView>(R.id.tv_content).apply {
            setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
            text = order.destAddress
        }
        markerOption.icon(BitmapDescriptorFactory.fromView(view))
        markerOption.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        markerOption.anchor(0.5f, 0.5f)
        endMarker = aMap.addMarker(markerOption)
        endMarker?.isClickable = false
    }

    /**
     * Driver position used for the marker and the camera. It is seeded from MApplication and
     * replaced by the first point of each calculated route, not by onLocationChanged.
     */
    private var lat = 0.0
    private var lng = 0.0

    // Moves the driver marker to the current position and updates its info text
    @Synchronized
    private fun refreshEta(distance: Float = 0f, time: Long = 0) {
        // list holds the marker's previous position and then the new one, so a move is animated
        // only when a marker already existed.
        val lngPos = LatLng(lat, lng)
        val list = mutableListOf<LatLng>()
        if (driverMarker != null) {
            list.add(driverMarker!!.position)
        }
        list.add(lngPos)
        // Any running smooth move is stopped, and its overlay released, before the marker is repositioned.
        if (smoothMarker != null) {
            smoothMarker!!.destroy()
        }
        if (driverMarker == null) {
            driverMarker = aMap.addMarker(MarkerOptions().apply { anchor(0.5f, 0.5f) })
        }
        var snippet = ""
        when (order.state) {
            3, 4 -> {
                // distance is in metres and is shown with one decimal; 2340 becomes 2.3 km.
                val distanceKm = distance / 1000f
                snippet = String.format("距预约点约%.1f公里", distanceKm)
            }
            5 -> {
                // Wait clock: between is whole seconds since lastUploadTime, shown as mm:ss, so
                // 125 s gives 02:05. With no server time and lastUploadTime still 0, the clock
                // starts now and shows 00:00.
                if (!order.waitTimeDriver.isNullOrEmpty()) {
                    lastUploadTime = TimeUtils.parseTime(order.waitTimeDriver)
                }
                val current = System.currentTimeMillis()
                var between = 0L
                if (lastUploadTime > 0) {
                    between = (current - lastUploadTime) / 1000
                } else {
                    lastUploadTime = current
                }
                snippet = String.format("您已等待%02d:%02d", between / 60, between % 60)
            }
            6 -> {
                snippet = "已接到乘客，待出发"
            }
            7 -> {
                // time / 60 gives whole minutes, so 600 shows 10 and 59 shows 0.
                val distanceKm = distance / 1000f
                snippet = String.format("剩余约%.1f公里，预计还需%d分钟", distanceKm, time / 60)
            }
        }
        driverMarker?.snippet = snippet
        driverMarker?.setIcon(BitmapDescriptorFactory.fromResource(getCarIcon()))
        driverMarker?.run {
            position = lngPos
            isClickable = false
            showInfoWindow()
            setToTop()
        }
        // The marker already sits at the new point; the overlay replays the move from the old
        // point over 2 seconds.
        if (list.size > 1 && driverMarker != null) {
            smoothMarker = MovingPointOverlay(aMap, driverMarker).also {
                it.setPoints(list)
                it.setTotalDuration(2)
                it.startSmoothMove()
            }
        }
    }

    /**
     * @param start:起点经纬度信息
     * @param end  :终点经纬度信息
     * @param pad  :pading
     */
    private fun changeMapBounds(start: LatLng, end: LatLng, pad: Int = 100) {
        // The camera fits both points, with pad converted from dp to pixels; pad 120 on a 3x
        // screen is 360 px.
        val builder = LatLngBounds.Builder()
        builder.include(start)
        builder.include(end)
        val latLngBounds: LatLngBounds = builder.build()
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, requireActivity().dip(pad)))
    }


    private fun startNavi(start: LatLng, end: LatLng, endName: String) {
        val dialog = NaviDialog().withArguments("start" to start, "end" to end, "endName" to endName)
        dialog.show(childFragmentManager, "navi")
    }

    private fun confirmOnCar() {
        showDialog(canCancel = false)
        HttpManager.api.post("ec/driverOrder/confirmOnCar", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(ErrorForwardRespSubscriber({ _, _ ->
                    //刷新列表，更新状态
                    (activity as? OrderDetailActivity)?.refresh()
                }, true, { _, msg -> handleOrderCanceled(msg) }, this, this))
    }

    private fun arriveDepAddress() {
        showDialog(canCancel = false)
        HttpManager.api.post("ec/driverOrder/arriveDepAddress", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(ErrorForwardRespSubscriber({ _, _ ->
                    //刷新列表，更新状态
                    (activity as? OrderDetailActivity)?.refresh()
                }, true, { _, msg -> handleOrderCanceled(msg) }, this, this))
    }

    private fun startTrip() {
        showDialog(canCancel = false)
        // Unlike the other steps, this request sends the trip's id, pOrder.id, not the active
        // order's id.
        HttpManager.api.post("ec/driverOrder/beganToTravel", mapOf("orderId" to (pOrder.id ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(ErrorForwardRespSubscriber({ _, _ ->
                    //刷新列表，更新状态
                    (activity as? OrderDetailActivity)?.refresh()
                }, true, { _, msg -> handleOrderCanceled(msg) }, this, this))
    }

    private fun endTrip() {
        showDialog(canCancel = false)
        HttpManager.api.post("ec/driverOrder/completeTheTravel", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(ErrorForwardRespSubscriber({ _, _ ->
                    //刷新列表，更新状态
                    (activity as? OrderDetailActivity)?.refresh()
                }, true, { _, msg -> handleOrderCanceled(msg) }, this, this))
    }

    internal fun handleOrderCanceled(message: String?) {
        // A failure message containing this text closes the activity with RESULT_OK.
        if (message?.contains("订单已取消") == true) {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 0 with RESULT_OK and data are forwarded. The extras must
        // hold a TripOrder under "data", and "type" defaults to 0.
        if (resultCode != Activity.RESULT_OK || requestCode != 0 || data == null) {
            return
        }
        val order = data.getSerializableExtra("data") as TripOrder
        val type = data.getIntExtra("type", 0)
        if (activity is OrderDetailActivity) {
            (activity as OrderDetailActivity).onOrderResult(order, type)
        }
    }

    /**
     * The target is the pickup point in states 3 and 4 and the destination in every other state,
     * including 5 and 6; missing coordinates become 0.0. The cast throws if the application is not
     * an MApplication.
     */
    private fun updateAMapTrack() {
        val latLonPoint = when (order.state) {
            3 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            4 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else -> LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        }
        (activity?.application as MApplication).routeTo(latLonPoint.latitude, latLonPoint.longitude)
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * In states 3, 4, 6 and 7 a fix only refreshes the route target. In any other state, such as
     * 5, it redraws the driver marker and uploads the fix. A null fix is ignored.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        aMapLocation ?: return
        when (order.state) {
            3, 4, 6 -> {
                updateAMapTrack()
                return
            }
            7 -> {
                updateAMapTrack()
                return
            }
        }
        refreshEta()
        uploadLocation(LatLng(aMapLocation.latitude, aMapLocation.longitude))
    }

    /**
     * Puts the order id, moduleId and coordinates, plus state 7 when in that state, into a JSON
     * string. That string is nested as "data" next to code "23" in an outer JSON object, which is
     * handed to ServiceController.
     */
    private fun uploadLocation(lngPos: LatLng) {
        val dataMap = hashMapOf<String, Any?>("orderId" to order.orderId, "moduleId" to moduleId)
        dataMap["lat"] = lngPos.latitude
        dataMap["lon"] = lngPos.longitude
        if (order.state == 7) {
            dataMap["state"] = 7
        }
        val data = JSONObject(dataMap).toString()

        val map = hashMapOf<String, Any>("data" to data)
        map["code"] = "23"
        val body = JSONObject(map).toString()
        CommonUtils.log(this, "上传位置---->$body")
        ServiceController.getInstance().dispatchMessage(body)
    }

    /**
     * The cached value has the form orderId;serviceId;terminalId;trackId. A match on a non-empty
     * orderId reuses the cached ids. A cache for another order is deleted and the method retries,
     * which then binds anew. Fewer than four parts also binds anew.
     */
    private fun getTrackInfo() {
        val mmkv = MMKV.defaultMMKV()
        val trackInfo = mmkv.decodeString("aMapTrack")
        if (trackInfo.isNullOrEmpty()) {
            bindTrackInfo()
        } else {
            val array = trackInfo.split(";")
            if (array.size > 3) {
                val orderId = array[0]
                if (orderId == order.orderId && orderId.isNotEmpty()) {
                    startTrack(array[1], array[2], array[3])
                } else {
                    mmkv.removeValueForKey("aMapTrack")
                    getTrackInfo()
                }
            } else {
                bindTrackInfo()
            }
        }
    }

    private fun bindTrackInfo() {
        val mmkv = MMKV.defaultMMKV()
        val userId = mmkv.decodeString("userId")
        val orderId = order.orderId ?: ""
        // The reply's ids are cached under this orderId and the track is started.
        HttpManager.api.postForm("ec/driverOrder/bindAmapTrack", mapOf("driverId" to userId, "orderId" to orderId))
                .applySchedulers()
                .subscribe(TrackInfoSubscriber(true, this, this, this, orderId))
    }

    /**
     * Ids arrive as strings and are parsed to Long. Any exception, such as one from a non-numeric
     * id, is swallowed and no track starts. Gathering begins later, in onStartTrackCallback.
     */
    fun startTrack(serviceId: String, terminalId: String, trackId: String) {
        try {
            trackParam = TrackParam(serviceId.toLong(), terminalId.toLong()).apply {
                setTrackId(trackId.toLong());
            }
            trackParam?.let { aMapTrackClient.startTrack(it, onTrackLifecycleListener) };
        } catch (e: Exception) {
        }
    }


    /**
     * Re-posts message 0 every second only while the state is 5, so the loop ends by itself once
     * the order moves on. Always reports the message as handled.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == 0 && order.state == 5) {
            refreshEta()
            handler.sendEmptyMessageDelayed(0, 1000)
        }
        return true
    }

    /**
     * Gathering is stopped first. The track is stopped only if one was started, and trackParam is
     * then cleared so a second call skips it. Exceptions are swallowed.
     */
    internal fun stopTrack() {
        try {
            aMapTrackClient.stopGather(onTrackLifecycleListener)
            if (trackParam != null) {
                aMapTrackClient.stopTrack(trackParam, onTrackLifecycleListener)
                trackParam = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * All cleanup is in one try, so an exception skips the remaining steps, but super.onDestroy
     * still runs.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            (activity?.application as? MApplication)?.apply {
                removeLocationListener(this@TripFragment)
                removeRouteCalculateListener(this@TripFragment)
                aMapNavi.stopNavi()
            }
            stopTrack()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_ec_trip
    }

    /**
     * Route result for this listener. The first path point becomes the driver position, the new
     * overlay replaces the old one, GPS navigation starts, and the marker text shows length and
     * time.
     */
    override fun onCalculateRouteSuccess(path: AMapNaviPath?) {
        if (path == null) {
            return
        }
        if (!path.coordList.isNullOrEmpty()) {
            lat = path.coordList[0].latitude
            lng = path.coordList[0].longitude
        }
        // refreshEta treats allLength as metres and allTime as seconds.
        val distance = path.allLength.toFloat()
        val time = path.allTime.toLong()
        val overlay = RouteOverLay(aMap, path, context)
        overlay.apply {
            setStartPointBitmap(null)
            setEndPointBitmap(null)
            setWidth(60f)
            addToMap(intArrayOf(Color.BLACK, Color.RED, Color.BLUE, Color.YELLOW, Color.GRAY), path.wayPointIndex)
        }
        if (drivingRouteOverlay != null) {
            drivingRouteOverlay!!.removeFromMap()
        }
        drivingRouteOverlay = overlay
        (activity?.application as MApplication).aMapNavi.startNavi(NaviType.GPS)
        refreshEta(distance, time)
        uploadLocation(LatLng(lat, lng))
    }

    companion object {
        /**
         * Passes the trip as argument "data", which pOrder reads, and sets userVisibleHint to
         * true.
         */
        fun newInstance(order: TripOrder): TripFragment {
            val fragment = TripFragment()
            fragment.withArguments("data" to order)
            fragment.userVisibleHint = true
            return fragment
        }
    }

    /**
     * One listener shared by startTrack, the gather start and stopTrack, created on first use.
     */
    private val onTrackLifecycleListener: OnTrackLifecycleListener by lazy {
        object : OnTrackLifecycleListener {
            override fun onBindServiceCallback(i: Int, s: String?) {
            }

            override fun onStartGatherCallback(code: Int, message: String?) {
                // Codes 2009 and 2010 are logged as success; any other code is logged with its
                // message.
                if (code == 2010 || code == 2009) {
                    CommonUtils.log(this, "定位采集开启成功！")
                } else {
                    CommonUtils.log(this, "定位采集启动异常，$message")
                }
            }

            override fun onStartTrackCallback(code: Int, message: String?) {
                // Gathering starts only after the track starts with code 2005, 2006 or 2007; other
                // codes are only logged.
                if (code == 2005 || code == 2006 || code == 2007) {
                    aMapTrackClient.startGather(this)
                } else {
                    CommonUtils.log(this, "轨迹上报服务服务启动异常，$message")
                }
            }

            override fun onStopGatherCallback(i: Int, s: String?) {}

            override fun onStopTrackCallback(i: Int, s: String?) {}
        }
    }
    /**
     * Built from the application context on first use, which needs the fragment to be attached.
     */
    private val aMapTrackClient: AMapTrackClient by lazy { AMapTrackClient(context!!.applicationContext) }
    private var trackParam: TrackParam? = null
}
