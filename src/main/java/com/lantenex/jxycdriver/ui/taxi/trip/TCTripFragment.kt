/*
 * Runs the driver's in-trip taxi screen. It shows a map with driver, pickup and destination
 * markers and the calculated route, plus a sliding button that moves the current order through
 * states 3 to 7 with server calls. The fragment receives a TripOrder and picks its first sub-order
 * below state 8 as `order`. Every state change then goes through refreshUI, which redraws the
 * markers and button and asks MApplication for a route to the current target. Location fixes and
 * route results come back from listeners registered with MApplication in onFirstVisibleToUser. In
 * state 7 the track gather service is also started, using ids cached in MMKV under "aMapTrack".
 * The callback classes at the end change order.state themselves and then call refreshUI.
 */
package com.lantenex.jxycdriver.ui.taxi.trip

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
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.util.optString
import cn.map.amaplib.GPSNaviActivity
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
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.callback.getCarIcon
import com.lantenex.jxycdriver.callback.response
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.common.dialogs.NaviDialog
import com.lantenex.jxycdriver.ui.taxi.TCOrderDetailActivity
import com.lantenex.jxycdriver.ui.taxi.TCOrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_ec_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

//出租车行程中界面
class TCTripFragment : BaseFragment(), Handler.Callback, RouteCalculateListener
    , AMapLocationListener {

    companion object {
        /**
         * Stores the TripOrder in the arguments under "data", which is the key pOrder reads back.
         * The object must therefore be Serializable.
         */
        fun newInstance(order: TripOrder): TCTripFragment = TCTripFragment().apply {
            withArguments("data" to order)
            userVisibleHint = true
        }
    }
    // The non-null cast throws if the arguments are missing or hold no TripOrder under "data".
    private val pOrder: TripOrder by lazy { arguments?.getSerializable("data") as TripOrder }
    private val aMap by lazy { mapView.map }

    override fun contentViewId(): Int = R.layout.fragment_ec_trip
    // Handler that calls back into handleMessage on this fragment. It carries only message 0,
    // which is the one-second wait-timer loop for state 5.
    private val handler by lazy {
        Handler(this)
    }

    // Read once. If MMKV has no "userModule" entry it becomes an empty string, and that value is
    // sent with each uploadLocation message.
    private val moduleId: String by lazy { MMKV.defaultMMKV().decodeString("userModule") ?: "" }
    // Uses context!!, so the first access must happen while the fragment is attached.
    private val aMapTrackClient by lazy { AMapTrackClient(context!!.applicationContext) }
    // Links track start to gather. When startTrack reports 2005, 2006 or 2007, the gather service
    // is started. The gather callbacks only log, and the bind and stop callbacks do nothing.
    private val onTrackLifecycleListener by lazy { object : OnTrackLifecycleListener {
        override fun onBindServiceCallback(status: Int, msg: String?) {

        }

        override fun onStartGatherCallback(status: Int, msg: String?) {
            if (status == 2010 || status == 2009) {
                CommonUtils.log(this, "定位采集开启成功！")
            } else {
                CommonUtils.log(this, "定位采集启动异常，$msg")
            }
        }

        override fun onStopGatherCallback(status: Int, msg: String?) {

        }
        override fun onStartTrackCallback(status: Int, msg: String?) {
            if (status == 2005 || status == 2006
                || status == 2007) {
                // This listener object is passed to startGather, so the gather result comes back
                // to onStartGatherCallback above.
                aMapTrackClient.startGather(this)
            } else {
                CommonUtils.log(this, "轨迹上报服务服务启动异常，$msg")
            }
        }

        override fun onStopTrackCallback(status: Int, msg: String?) {

        }

    } }
    // Last known driver position. It is seeded from MApplication and overwritten by the first
    // point of each calculated route. A 0.0 coordinate is treated as "no position yet" in
    // onFirstVisibleToUser.
    private var lat = 0.0
    private var lng = 0.0
    private var driverMarker: Marker? = null
    private var pickupMarker: Marker? = null
    private var destMarker: Marker? = null
    private var routeOverlay: RouteOverLay? = null
    // Epoch milliseconds when waiting at the pickup began, where 0 means not started. It is set by
    // ArriveCallback, or in drawDriverMarker from order.waitTimeDriver.
    internal var waitStartTime = 0L
    private var lastUploadTime = 0L
    // Keeps the saved state from onCreate so that mapView.onCreate can receive it later, in
    // onFirstVisibleToUser.
    var bundle: Bundle? = null
    // Animation overlay for the driver marker. Each drawDriverMarker call destroys it and may
    // build a new one.
    private var smoothMarker: MovingPointOverlay? = null
    // 上次定位数据
    private var lastLocation : AMapLocation? = null
    // Set only after initTrackInfo has parsed all three ids. onDestroy stops tracking and
    // navigation only when this field is non-null.
    private var trackParam: TrackParam? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    // Sets up the map the first time the fragment becomes visible: gestures, a custom info window
    // for marker snippets, a hidden my-location icon, click handlers and MApplication listeners.
    // It ends by choosing the active sub-order.
    override fun onFirstVisibleToUser() {
        mapView.onCreate(bundle)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true

        // getInfoWindow returns a complete custom view, so getInfoContents is not consulted. The
        // driver marker's snippet, such as the wait time or distance, appears inside that view.
        aMap.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker?): View? {
                return null
            }

            override fun getInfoWindow(marker: Marker?): View? {
                return layoutInflater.inflate(R.layout.view_map_driver_marker, null).also {
                    it.findViewById<TextView>(R.id.tv_content)
                        .text = marker?.snippet
                }
            }
        })

        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // The built-in location dot is made invisible with a transparent stroke, a transparent
        // fill and trans_icon, so the driver is seen only through driverMarker.
        aMap.myLocationStyle = MyLocationStyle().apply {
            strokeColor(Color.TRANSPARENT)
            radiusFillColor(Color.TRANSPARENT)
            myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
            myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
            interval(5000)
        }
        aMap.isMyLocationEnabled = true



        tv_request_location
            .setOnClickListener { aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng))) }

        // Only states 4 (to the pickup) and 7 (to the destination) open navigation. States 3, 5
        // and 6 only show a hint, and other states do nothing. A latitude or longitude of 0.0 is
        // treated as a missing point.
        tv_navi.setOnClickListener {
            when(order.state) {
                3 -> toast("请先点击出发前往预约地点,再开始导航")
                5 -> toast("请确认已接到乘客,再开始导航")
                6 -> toast("请开始行程,再开始导航")
                7 -> {
                    if (order.destLat == 0.0 || order.destLon == 0.0) {
                        toast("终点坐标异常，无法导航")
                        return@setOnClickListener
                    }
                    // The start point is MApplication's static position, not this fragment's lat
                    // and lng.
                    LatLng(MApplication.latitude, MApplication.longitude).also { start ->
                        LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0).also { end ->
                            startNavi(start, end, order.destAddress ?: "终点")
                        }
                    }
                }
                4 -> {
                    if (order.depLat == 0.0 || order.depLon == 0.0) {
                        toast("预约地点异常，无法导航")
                        return@setOnClickListener
                    }
                    LatLng(MApplication.latitude, MApplication.longitude).also { start ->
                        LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0).also { end ->
                            startNavi(start, end, order.depAddress ?: "终点")
                        }
                    }
                }
            }
        }//导航

        // Each swipe makes exactly one call, chosen by the current state. With GPS off nothing is
        // sent and a dialog asks the driver to turn it on.
        slidingButton.setOnSwipeListener {
            if (isGpsOpen()) when(order.state) {
                3 -> toDepAddress()
                4 -> arriveDepAddress()
                5 -> confirmOnCar()
                6 -> startTrip()
                7 -> endTrip()
            } else showOpenGpsDialog()
        }


        // If there is no cached position yet (either coordinate is 0.0), a fresh location is
        // requested. Otherwise the camera is centred on the cached position.
        if (activity?.application is MApplication) (activity?.application as MApplication).also {
            it.addRouteCalculateListener(this)
            it.addLocationListener(this)
            lat = MApplication.latitude
            lng = MApplication.longitude
            if (lat == 0.0 || lng == 0.0) {
                it.startLocation()
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            }
        }

        // Picks the first sub-order whose state is below 8, with a null state counting as 0. For
        // example, states [8, 6, 7] select the second entry. If all sub-orders are 8 or higher,
        // order stays an empty Order() and refreshUI is not called here.
        if (!pOrder.orderList.isNullOrEmpty()) {
            val index = pOrder.orderList?.indexOfFirst { it.state ?: 0 < 8 } ?: -1
            if (index != -1) {
                order = pOrder.orderList?.get(index) ?: Order()
                refreshUI()
            }
        }
    }

    // Lets the host swap in an updated order and redraw the screen for its state.
    fun refresh(order: Order) {
        this.order = order
        refreshUI()
    }

    // Only the GPS provider counts. Network location being on does not pass this check.
    private fun isGpsOpen() = (context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun showOpenGpsDialog() {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
        // The confirm callback is empty, so the dialog only informs.
        dialog.setConfirmCallback { _, _ -> }
        dialog.show(childFragmentManager, "cd")
    }

    // The sub-order currently being worked on. The callback classes below set its state directly
    // before calling refreshUI.
    internal var order: Order = Order()
    // The button is shown and tv_got_passenger hidden first, so the state 6 changes do not carry
    // over into other states. States 3 and 4 show the pickup pin and route to it. State 5 starts
    // the wait timer. State 6 may hide the button, and state 7 pins the destination and starts
    // track upload. Every state then redraws the driver marker and updates TCOrderDetailActivity
    // when it is the host.
    internal fun refreshUI() {
        slidingButton.show()
        tv_got_passenger.hide()
        when(order.state) {
            3 -> {
                slidingButton.setText("出发前往预约地点")
                drawStartMarker()
                val center = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
                val pickup = LatLng(lat, lng)
                // Fits both the pickup point and the driver's last position on screen, with 120dp
                // padding.
                changeMapBounds(center, pickup, 120)
                // Requests a route from MApplication. The result arrives in
                // onCalculateRouteSuccess, which draws the route and the distance snippet.
                updateAMapTrack()
            }
            4 -> {
                slidingButton.setText("到达预约地点")
                drawStartMarker()
                updateAMapTrack()
            }
            5 -> {
                routeOverlay?.removeFromMap()
                slidingButton.setText("接到该乘客")

                pickupMarker?.remove()
                pickupMarker = null
                // Starts the loop in handleMessage that redraws the wait timer every second while
                // the state stays 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                routeOverlay?.removeFromMap()
                // Stops the state 5 timer loop.
                handler.removeMessages(0)

                pickupMarker?.remove()
                pickupMarker = null

                // 仍有未上车的乘客时隐藏滑动按钮
                pOrder.orderList?.filter { (if (it == order) order else it).state ?: 0 < 6 }?.also {
                    // The filtered list holds sub-orders still below state 6, with this fragment's
                    // own order used in place of its list entry. The trip can start only when none
                    // remain. For example, with two riders where one is still at state 5, the
                    // button is hidden and tv_got_passenger is shown.
                    if (it.isEmpty()) {
                        slidingButton.setText("开始行程")
                    }  else {
                        slidingButton.invisible()
                        tv_got_passenger.show()
                    }
                }

            }
            7 -> {
                pickupMarker?.remove()
                drawEndMarker()
                slidingButton.setText("送达该乘客")
                updateAMapTrack()
                // In state 7, track collection is switched to the device-sensor location mode.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                // Uses cached track ids, or binds new ones with the server, and then starts the
                // track service.
                getTrackInfo()
            }
        }
        // Distance and duration are 0 here, so states 3, 4 and 7 show 0.0 km until a route result
        // redraws the marker.
        drawDriverMarker(0f,0L)
        // Copies order into the activity's currentOrder so the activity refreshes with the same
        // sub-order.
        if (activity is TCOrderDetailActivity)
        (activity as?TCOrderDetailActivity)?.also { it.currentOrder = order }?.refreshUI(false)
    }

     // Replaces the list contents in place, because pOrder is a lazy val read from the arguments.
     // `order` itself is not chosen again here.
     fun setOrderOf(order: TripOrder) {
        pOrder.orderList?.clear()
        pOrder.orderList?.addAll(order.orderList ?: arrayListOf())
        refreshUI()
    }

    // Creates the pickup marker once and reuses it. Above state 6 the icon is a pin view showing
    // the pickup address. Otherwise it is booking_pin.
    private fun drawStartMarker() {
        if (pickupMarker == null) {
            pickupMarker = aMap.addMarker(MarkerOptions().apply {
                anchor(.5f, .75f)
            })
        }

        if (order.state ?: 0 > 6) {
            layoutInflater.inflate(R.layout.view_map_pin, null).also {
                it.findViewById<TextView>(R.id.tv_content).also {
                    it.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0 ,0)
                    it.text = order.depAddress
                }
            }.also { pickupMarker?.setIcon(BitmapDescriptorFactory.fromView(it)) }
        } else pickupMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))

        LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0).also {
            pickupMarker?.position = it
        }
        pickupMarker?.isClickable = false
    }

    // Removes the old marker and creates a new one, so repeated state 7 refreshes leave a single
    // destination marker.
    private fun drawEndMarker() {
        destMarker?.remove()

        destMarker = aMap.addMarker(MarkerOptions().apply {
            layoutInflater.inflate(R.layout.view_map_pin, null).also {
                it.findViewById<TextView>(R.id.tv_content).also {
                    it.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
                    it.text = order.destAddress
                }
            }.also { icon(BitmapDescriptorFactory.fromView(it)) }
            position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
            anchor(.5f,.5f)
        })
        destMarker?.isClickable = false
    }

    // Moves the driver marker to lat/lng and sets the info-window snippet for the state. When a
    // previous position exists, it animates from there to the new point over 2 seconds. The text
    // divides distance by 1000 for kilometres and duration by 60 for minutes.
    private fun drawDriverMarker(distance: Float, duration: Long) {
        val current = LatLng(lat, lng)
        // Holds the old position followed by the new one. On the first call there is only one
        // point, so no animation runs.
        val latLngList = arrayListOf<LatLng>().also { list ->
            driverMarker?.also { list.add(it.position)}
            list.add(current)
        }
        // The previous animation is destroyed before a new one can start, so moves do not overlap.
        smoothMarker?.destroy()

        if (driverMarker == null) {
            driverMarker = aMap.addMarker(MarkerOptions().apply {
                anchor(0.5f, 0.5f)
            })
        }

        val snippet = when(order.state) {
            // For example, distance 2360 is formatted as 2.4.
            3, 4 -> String.format("距预约点约%.1f公里", distance / 1000f)
            5 -> {
                // A server wait start time, when present, replaces the local one on every draw.
                // Without it, the first draw in state 5 stamps the current time and shows 00:00.
                if (!order.waitTimeDriver.isNullOrEmpty()) {
                    waitStartTime = TimeUtils.parseTime(order.waitTimeDriver)
                }
                val now = System.currentTimeMillis()
                var waited = 0L
                if (waitStartTime > 0) {
                    waited = (now - waitStartTime) / 1000
                } else {
                    waitStartTime = now
                }
                // For example, 135 seconds of waiting shows 02:15.
                String.format("您已等待%02d:%02d", waited/60, waited%60)
            }
            6 -> "已接到乘客，待出发"
            // For example, 5400 and 1260 give 5.4 km and 21 minutes. Integer division truncates
            // the minutes.
            7 -> String.format("剩余约%.1f公里，预计还需%d分钟", distance / 1000f, duration/60)
            else -> ""
        }
        driverMarker?.snippet = snippet
        driverMarker?.setIcon(BitmapDescriptorFactory.fromResource(getCarIcon()))
        driverMarker?.position = current
        driverMarker?.isClickable = false
        // The info window shows the snippet just set. setToTop keeps the car above the pickup and
        // destination pins.
        driverMarker?.showInfoWindow()
        driverMarker?.setToTop()
        // Animation needs both points and an existing marker.
        if (latLngList.size > 1 && driverMarker != null) {
            smoothMarker = MovingPointOverlay(aMap, driverMarker)
            smoothMarker?.setPoints(latLngList)
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    // Moves the camera so both points are in view. The padding is given in dp and converted to
    // pixels.
    private fun changeMapBounds(center: LatLng, pickup: LatLng, padding: Int) {
        val builder = LatLngBounds.Builder().apply {
            include(center)
            include(pickup)
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
            requireActivity().dip(padding)))
    }

    // NaviDialog receives the start point, end point and end name through its arguments.
    private fun startNavi(start: LatLng, end: LatLng, endName: String) {
        NaviDialog().also { dialog ->
            dialog.withArguments(
                "start" to start,
                "end" to end,
                "endName" to endName)
            dialog.show(childFragmentManager, "navi")
        }
    }

    // State 4 step. Like the other three server steps, it shows a progress dialog the driver
    // cannot cancel and posts an orderId. On success it replaces order with the returned Order if
    // there is one, then redraws. On error, a message containing the cancelled-order text closes
    // the screen through onOrderCanceled.
    private fun arriveDepAddress() {
        showDialog(canCancel = false)
        ApiEndpoints.service.post("tc/driverOrder/arriveDepAddress", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
            .defaultScheduler()
            .response<Order>(this, error = { _, msg -> onOrderCanceled(msg) }, success = { _, data ->
                data?.let { order = it }
                refreshUI()
            })
    }

    // State 3 step. It moves the order toward the pickup.
    private fun toDepAddress() {
        showDialog(canCancel = false)
        ApiEndpoints.service.post("tc/driverOrder/toDepAddress", mapOf("orderId" to (order.orderId?:"")).toRequestBody())
            .defaultScheduler()
            .response<Order>(this, error = { _, msg -> onOrderCanceled(msg) }, success = { _, data ->
                data?.let { order = it }
                refreshUI()
            })
    }

    // State 5 step. It confirms the passenger is in the car.
    private fun confirmOnCar() {
        showDialog(canCancel = false)
        ApiEndpoints.service
            .post("tc/driverOrder/confirmOnCar", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
            .defaultScheduler()
            .response<Order>(this, error = { _, msg -> onOrderCanceled(msg) }, success = { _, data ->
                data?.let { order = it }
                refreshUI()
            })
    }

    // State 6 step. Unlike the other steps, it sends pOrder.id (the trip's id) rather than the
    // sub-order's orderId.
    private fun startTrip() {
        showDialog(canCancel = false)
        ApiEndpoints.service
            .post("tc/driverOrder/beganToTravel", mapOf("orderId" to (pOrder.id ?: "")).toRequestBody())
            .defaultScheduler()
            .response<Order>(this, error = { _, msg -> onOrderCanceled(msg) }, success = { _, data ->
                data?.let { order = it }
                refreshUI()
            })
    }

    // Ending the trip opens a separate screen with request code 2. If that screen returns
    // RESULT_OK, onActivityResult finishes the host.
    private fun endTrip() {
        startActivityForResult<TCOrderFinishedDetailActivity>(2,
            "data" to order,
            "type" to 1)
    }

    // Only an error whose message contains the cancelled-order text sets RESULT_OK and finishes
    // the host. Any other error, including a null or empty message, leaves the screen open.
    internal fun onOrderCanceled(msg: String?) {
        if (!msg.isNullOrEmpty()) { // 当前订单已取消
            if (msg.contains("订单已取消")) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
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

    // Request 0 returns a changed TripOrder plus a type, and both are handed to
    // TCOrderDetailActivity. Request 2 closes the host.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                (data.getSerializableExtra("data") as TripOrder).also {
                    val type = data.getIntExtra("type", 0)
                    if (activity is TCOrderDetailActivity) {
                        (activity as TCOrderDetailActivity).onTripChanged(it, type)
                    }
                }
            } else if (requestCode == 2) {
                activity?.finish()
            }
        }
    }


    // States 3 and 4 route to the pickup, and every other state routes to the destination. A
    // missing coordinate becomes 0.0. The cast throws if the application is not MApplication.
    private fun updateAMapTrack() {
        val point = when(order.state) {
            3,4 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else -> LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        }
        (activity?.application as MApplication).routeTo(point.latitude, point.longitude)
    }

    // The map view is destroyed along with the fragment's view, before the base class finishes
    // tearing it down.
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

    // In states 3, 4, 6 and 7, a fix only requests a new route; the marker redraw and upload then
    // happen in onCalculateRouteSuccess. In the other states, such as 5, it redraws the marker
    // from the stored lat/lng and uploads the fix directly.
    override fun onLocationChanged(location: AMapLocation?) {
        if (location == null) return
        if (order.state == 7 || order.state == 3 || order.state == 4 || order.state == 6) {
            updateAMapTrack()
        } else {
            drawDriverMarker(0f, 0L)
            this.uploadLocation(LatLng(location.latitude, location.longitude))
        }
    }

    // Takes the route's first point as the driver position and replaces the route overlay. It then
    // starts GPS navigation in MApplication, redraws the marker with the route's length and time,
    // and uploads the position.
    override fun onCalculateRouteSuccess(path: AMapNaviPath?) {
        if (path != null) {
            if (!path.coordList.isNullOrEmpty()) {
                lat = path.coordList[0].latitude
                lng = path.coordList[0].longitude
            }
            val distance = path.allLength.toFloat()
            val duration = path.allTime.toLong()

            routeOverlay?.removeFromMap()
            val overlay = RouteOverLay(aMap, path, context).apply {
                setStartPointBitmap(null)
                setEndPointBitmap(null)
                setWidth(60f)
                addToMap(intArrayOf(
                    Color.BLACK,
                    Color.RED,
                    Color.BLUE,
                    Color.YELLOW,
                    Color.GRAY
                ), path.wayPointIndex)
            }
            routeOverlay?.removeFromMap()
            routeOverlay = overlay
            (activity?.application as MApplication).aMapNavi.startNavi(NaviType.GPS)
            drawDriverMarker(distance, duration)
            this.uploadLocation(LatLng(lat, lng))
        }
    }

    // 上传当前坐标及订单信息
    private fun uploadLocation(latLng: LatLng) {
        // Sends a message with code "23" through ServiceController. Its data field is itself JSON
        // text, so the data is encoded twice, for example
        // {"code":"23","data":"{\"lat\":..,\"lon\":..,\"orderId\":..,\"moduleId\":..}"}.
        val params = hashMapOf<String, Any>()
        params["code"] = "23"

        // 上传的坐标信息
        val passengerBody = mutableMapOf<String, Any?>(
            Pair("lat", latLng.latitude), Pair("lon", latLng.longitude)
            ,Pair("orderId", order.orderId)
            ,Pair("moduleId", moduleId))

        // Only state 7 adds a state field to the data.
        when (order.state) {
            7 -> {
                passengerBody["state"] = 7
            }
        }


        val passengerDataStr = JSONObject(passengerBody).toString()
        params["data"] = passengerDataStr

        val paramsStr = JSONObject(params)
        CommonUtils.log(this, paramsStr.toString())
        ServiceController.getInstance().dispatchMessage(paramsStr.toString())

    }

    // 获取轨迹信息
    private fun getTrackInfo() {
        // 从MMKV中获取aMapTrack
        val aMapTrackStr = MMKV.defaultMMKV().decodeString("aMapTrack")
        // The cache has the form "orderId;serviceId;terminalId;trackId". It is reused only when it
        // has at least four parts and its first part matches this order. Otherwise the stale entry
        // is removed and the recursive call falls through to bindTrack.
        if (aMapTrackStr.isNullOrEmpty()) {
            bindTrack()
        } else {
            aMapTrackStr.split(";").also { list ->
                if (list.size > 3) {
                    list[0].takeIf { it == order.orderId && it.isNotEmpty() }?.also {
                        initTrackInfo(list[1], list[2], list[3])
                    }?: run {
                        MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                        getTrackInfo()
                    }
                } else bindTrack()
            }
        }
    }

    // Asks the server to bind a track for this driver and order. It caches the returned ids with
    // the order id in MMKV and then starts tracking. A null response parses as {}, which gives
    // empty ids, so initTrackInfo starts nothing.
    private fun bindTrack() {
        val orderId = order.orderId ?: ""
        ApiEndpoints.service.postForm("tc/driverOrder/bindAmapTrack", mapOf(
            "driverId" to MMKV.defaultMMKV().decodeString("userId"), // 司机Id
            "orderId" to orderId // 订单Id
        )).defaultScheduler().response<String>(this) { _, data ->
            val json = JSONObject(data ?: "{}")
            val serviceId = json.optString("serviceId")
            val terminalId = json.optString("terminalId")
            val trackId = json.optString("trackId")
            MMKV.defaultMMKV().encode("aMapTrack", "$orderId;$serviceId;$terminalId;$trackId")
            initTrackInfo(serviceId, terminalId, trackId)
        }
    }

    // All three ids must parse as Long. Any failure is caught and trackParam stays null, so
    // onDestroy skips stopping the track and navigation.
    internal fun initTrackInfo(serviceId: String, terminalId: String, trackId: String) {
        try {
            val sId = java.lang.Long.parseLong(serviceId)
            val tId = java.lang.Long.parseLong(terminalId)
            val param = TrackParam(sId, tId)
            param.trackId = java.lang.Long.parseLong(trackId)
            trackParam = param
            aMapTrackClient.startTrack(param, onTrackLifecycleListener)
        } catch (e: Exception) {

        }
    }

    // Message 0 is the state 5 wait timer: it redraws and then schedules itself again one second
    // later. The loop ends by itself once the state is no longer 5.
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == 0) {
            if (order.state == 5) {
                drawDriverMarker(0f,0L)
                handler.sendEmptyMessageDelayed(0, 1000)
            }
        }
        return true
    }

    // Removes the timer and the location listener and stops gather. If tracking started, it also
    // stops tracking, removes the route listener and stops navigation. Exceptions are swallowed so
    // that super.onDestroy still runs.
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            if (activity?.application is MApplication) {
                (activity?.application as MApplication).removeLocationListener(this)
            }
            // 停止轨迹服务和定位采集服务
            aMapTrackClient.also { aMapTrack->
                aMapTrack.stopGather(onTrackLifecycleListener)
                trackParam?.also { trackParam->
                    aMapTrack.stopTrack(trackParam,onTrackLifecycleListener)
                    (activity?.application as MApplication).removeRouteCalculateListener(this)
                    (activity?.application as MApplication).aMapNavi.stopNavi()
                    this.trackParam = null
                }
            }
        } catch (ignore: Exception) { }
        super.onDestroy()
    }
}


/** Callback that ignores the error code and message. */
object ErrorHandler : (Int, String?) -> Unit {
    override fun invoke(p: Int, s: String?) {
    }
}

/** Supplies the stored user module. */
object UserModuleProvider : () -> String? {
    /**
     * Returns null when nothing is stored, whereas moduleId in the fragment falls back to an empty
     * string.
     */
    fun getUserModule(): String? = MMKV.defaultMMKV().decodeString("userModule")
    override fun invoke(): String? = getUserModule()
}

/**
 * On success it moves the fragment's order to state 4. On error it runs the base handling and then
 * onOrderCanceled. showToast returns the flag given to the constructor.
 */
class ReceiveCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TCTripFragment
) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // refreshUI runs after the state change so it renders the new state.
        fragment.order.state = 4
        fragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }

    override fun showToast() = showError
}

class NavigateCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(helper) {
    /**
     * Moves the order to 7, lets TCOrderDetailActivity advance its states, and redraws. It then
     * opens GPSNaviActivity toward the destination unless either coordinate equals 0.0.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val order = fragment.order
        order.state = 7
        val activity = fragment.activity
        if (activity is TCOrderDetailActivity) {
            activity.advanceOrderStates()
        }

        fragment.refreshUI()
        if (order.destLat != 0.0 && order.destLon != 0.0) {
            val start = LatLng(
                MApplication.latitude,
                MApplication.longitude
            )
            val end = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
            fragment.requireActivity()
                .startActivity<GPSNaviActivity>(
                    "start" to start,
                    "end" to end,
                    "icon" to getCarIcon()
                )
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }

    override fun showToast() = showError
}

class ArriveCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(helper) {
    /**
     * The wait start is stamped before the state becomes 5. That way the first timer redraw counts
     * from this response, unless the order carries waitTimeDriver.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val startTime = System.currentTimeMillis()
        fragment.waitStartTime = startTime
        fragment.order.state = 5
        fragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }

    override fun showToast() = showError
}

class StartServiceCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TCTripFragment
) :
    RespSubscriber<JsonObject>(helper) {
    /**
     * Moves the order to state 6, where refreshUI decides whether the trip can start yet.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        fragment.order.state = 6
        fragment.refreshUI()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }

    override fun showToast() = showError
}

class TrackCallback(
    private val showError: Boolean,
    private val requestHelper: RequestHelper,
    helper: RequestHelper,
    private val fragment: TCTripFragment, private val sid: String
) : RespSubscriber<JsonObject>(helper) {
    /**
     * The cached string starts with the sid given to the constructor, followed by the response's
     * sid, tid and trid, each read with "0" as the fallback. This matches the
     * orderId;serviceId;terminalId;trackId layout that getTrackInfo reads.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        if (resp != null) {
            val sid =
                resp.optString("sid", "0")
            val tid =
                resp.optString("tid", "0")
            val trid =
                resp.optString("trid", "0")
            val concat = this.sid + ";" + sid + ";" + tid + ";" + trid

            MMKV.defaultMMKV().encode("aMapTrack", concat)
            fragment.initTrackInfo(sid, tid, trid)
        }
    }

    /**
     * Unlike the other callbacks, a failure here does not call onOrderCanceled.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast() = showError
}
