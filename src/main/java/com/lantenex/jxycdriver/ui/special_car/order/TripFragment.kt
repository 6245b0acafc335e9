/*
 * Runs the driver's map screen for one trip and moves its current sub-order through states 3 to 7
 * each time the driver swipes the sliding button. On first visibility it sets up the map, selects
 * the first sub-order whose state is below 8, and refreshUI redraws the markers, button text and
 * route target for that state. Each swipe posts to a server endpoint, and the subscriber classes
 * get this fragment back; refresh or onParentOrderChanged then redraws. Location and route
 * callbacks registered on MApplication move the driver marker and push positions through
 * ServiceController. In state 7 an AMap track is bound, cached and started, and onDestroy stops it
 * and unregisters the listeners.
 */
package com.lantenex.jxycdriver.ui.special_car.order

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
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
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
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.ui.common.dialogs.NaviDialog
import com.lantenex.jxycdriver.ui.special_car.SPOrderDetailActivity
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.lantenex.jxycdriver.callback.getCarIcon
import com.lantenex.jxycdriver.callback.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_ec_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

/**
 * Acts as its own Handler.Callback for the once-a-second waiting timer in state 5, and as the
 * route and location listener added to MApplication in onFirstVisibleToUser.
 */
class TripFragment : BaseFragment(), Handler.Callback, RouteCalculateListener, AMapLocationListener {

    /**
     * Last known driver position. It starts from MApplication's cached values and is replaced by
     * the first coordinate of each calculated route; 0.0 is read as unknown.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    private var driverMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var drivingRouteOverlay: RouteOverLay? = null
    /**
     * Epoch millis when waiting for the passenger began. 0 means not started; drawDriverMarker
     * sets it in state 5.
     */
    internal var waitingTime = 0L
    private var lastUploadTime = 0L
    /**
     * The sub-order being shown. It stays an empty Order until onFirstVisibleToUser finds one with
     * state below 8 or refresh supplies one.
     */
    internal var order = Order()
    /**
     * Parent trip read from the "data" argument, so the fragment has to be built through
     * instance() for this cast to find a TripOrder.
     */
    private val pOrder: TripOrder by lazy {
        arguments?.getSerializable("data") as TripOrder
    }
    var bundle: Bundle? = null
    private var smoothMarker: MovingPointOverlay? = null
    /**
     * Taken lazily from mapView, so it must not be read before the view is inflated.
     */
    private val aMap: AMap by lazy { mapView.map }
    private var lastLocation: AMapLocation? = null
    private var mTrackParam: TrackParam? = null
    /**
     * Falls back to an empty string when the getter returns null; it is sent with every location
     * upload.
     */
    private val moduleId: String by lazy { UserModuleGetter() ?: "" }

    /**
     * Uses context!! on first access, so it must first be touched while the fragment is attached.
     */
    private val aMapTrackClient by lazy { AMapTrackClient(context!!.applicationContext) }

    /**
     * Only message what = 0 is used; see handleMessage.
     */
    private val handler by lazy { Handler(this) }
    /**
     * When the track service reports one of the listed start codes, location gathering starts with
     * this same listener; any other code is only logged. Gather results are also only logged.
     */
    private val onTrackLifecycleListener by lazy {
        object : OnTrackLifecycleListener {

            override fun onBindServiceCallback(p0: Int, p1: String?) {}

            override fun onStartTrackCallback(errorCode: Int, errorMessage: String?) {
                when (errorCode) {
                    2005, 2006, 2007 ->
                        aMapTrackClient.startGather(this)
                    else ->
                        CommonUtils.log(this, "轨迹上报服务服务启动异常，$errorMessage")
                }
            }

            override fun onStartGatherCallback(errorCode: Int, errorMessage: String?) {
                when (errorCode) {
                    2010, 2009 ->
                        CommonUtils.log(this, "定位采集开启成功！")
                    else ->
                        CommonUtils.log(this, "定位采集启动异常，$errorMessage")
                }
            }

            override fun onStopGatherCallback(p0: Int, p1: String?) {}

            override fun onStopTrackCallback(p0: Int, p1: String?) {}
        }
    }

    override fun contentViewId() = R.layout.fragment_ec_trip

    companion object {
        /**
         * Stores the trip under "data", the key pOrder reads back, and sets userVisibleHint to
         * true.
         */
        fun instance(order: TripOrder): TripFragment =
            TripFragment().apply {
                withArguments("data" to order)
                userVisibleHint = true
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept because mapView.onCreate is deferred to onFirstVisibleToUser and needs the saved
        // state there.
        bundle = savedInstanceState
    }

    /**
     * Map setup has to come before the listeners are registered and before refreshUI, because the
     * callbacks and refreshUI draw on aMap right away.
     */
    override fun onFirstVisibleToUser() {
        mapView.onCreate(bundle)
        with(aMap.uiSettings) {
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
            setZoomInByScreenCenter(true)
            setGestureScaleByMapCenter(true)
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            override fun getInfoContents(p0: Marker?): View? = null

            override fun getInfoWindow(marker: Marker?): View {
                val inflate = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
                inflate.findViewById<TextView>(R.id.tv_content).text = marker?.snippet
                return inflate
            }

        })
        // The built-in location dot is made invisible, with a transparent circle and a transparent
        // icon, because the car is drawn as driverMarker. The blue dot updates every 5000 ms.
        aMap.setMyLocationStyle(MyLocationStyle().apply {
            strokeColor(Color.TRANSPARENT)
            radiusFillColor(Color.TRANSPARENT)
            myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
            myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
            interval(5000)
        })
        aMap.isMyLocationEnabled = true
        // Recentres on lat/lng, the position last taken from a route or from MApplication.
        tv_request_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
        }
        // Navigation is offered only in state 4 (to the pickup point) and state 7 (to the
        // destination); other states show a hint toast. A coordinate of exactly 0.0 counts as
        // missing, and the start point is MApplication's current position.
        tv_navi.setOnClickListener {
            when (order.state) {
                3 ->
                    Toast.makeText(requireActivity(), "请先点击出发前往预约地点,再开始导航", Toast.LENGTH_SHORT).show()
                4 ->
                    if (order.depLat == 0.0 || order.depLon == 0.0)
                        Toast.makeText(requireActivity(), "预约地点异常，无法导航", Toast.LENGTH_SHORT).show()
                    else {
                        val start = LatLng(MApplication.latitude, MApplication.longitude)
                        val end = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
                        startNavi(start, end, order.depAddress ?: "终点")
                    }
                5 -> Toast.makeText(requireActivity(), "请确认已接到乘客,再开始导航", Toast.LENGTH_SHORT).show()
                6 -> Toast.makeText(requireActivity(), "请开始行程,再开始导航", Toast.LENGTH_SHORT).show()
                7 ->
                    if (order.destLat == 0.0 || order.destLon == 0.0)
                        Toast.makeText(requireActivity(), "终点坐标异常，无法导航", Toast.LENGTH_SHORT).show()
                    else {
                        val start = LatLng(MApplication.latitude, MApplication.longitude)
                        val end = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
                        startNavi(start, end, order.destAddress ?: "终点")
                    }
            }
        }
        // Each swipe calls the endpoint for the current state, which needs GPS on. Without GPS
        // only the dialog is shown and the state does not change.
        slidingButton.setOnSwipeListener {
            if (isGpsOpen()) {
                when (order.state) {
                    3 -> toDepAddress()
                    4 -> arriveDepAddress()
                    5 -> confirmOnCar()
                    6 -> startTrip()
                    7 -> endTrip()
                }
            } else {
                showOpenGpsDialog()
            }
        }
        // Listeners added here are removed in onDestroy. With no cached position a fresh fix is
        // requested; otherwise the camera centres on it.
        if (activity?.application is MApplication) {
            (activity?.application as MApplication).run {
                addRouteCalculateListener(this@TripFragment)
                addLocationListener(this@TripFragment)
                lat = MApplication.latitude
                lng = MApplication.longitude
                if (lat == 0.0 || lng == 0.0) {
                    startLocation()
                } else {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
                }
            }
        }
        // A null state counts as 0. For sub-order states [8, 5, 3] index 1 is chosen; if every
        // state is 8 or above, order stays empty and no refresh runs.
        val orderList = pOrder.orderList
        if (!orderList.isNullOrEmpty()) {
            val position = pOrder.orderList?.indexOfFirst { (it.state ?: 0) < 8 } ?: -1
            if (position != -1) {
                order = pOrder.orderList?.get(position) ?: Order()
                refreshUI()
            }
        }
    }

    /**
     * Replaces the shown sub-order from outside and redraws.
     */
    fun refresh(order: Order) {
        this.order = order
        refreshUI()
    }

    /**
     * Only the GPS provider is checked; network location does not count.
     */
    private fun isGpsOpen(): Boolean {
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun showOpenGpsDialog() {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
        // The callback does nothing, so the dialog only informs the driver.
        dialog.setConfirmCallback { _, _ -> }
        dialog.show(childFragmentManager, "cd")
    }

    /**
     * The button is shown and tv_got_passenger hidden first, so each state starts from the same
     * baseline before its branch changes them.
     */
    internal fun refreshUI() {
        slidingButton.visible()
        tv_got_passenger.gone()
        when (order.state) {
            3 -> {
                slidingButton.text = "出发前往预约地点"
                drawStartMarker()
                // Frames the pickup point and the driver together with 120 dp padding.
                changeMapBounds(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0), LatLng(lat, lng), 120)
                updateAMapTrack()
            }
            4 -> {
                slidingButton.text = "到达预约地点"
                drawStartMarker()
                updateAMapTrack()
            }
            5 -> {
                drivingRouteOverlay?.removeFromMap()
                slidingButton.text = "接到该乘客"
                startMarker?.remove()
                startMarker = null
                // Starts the waiting timer that handleMessage keeps going while the state is 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                drivingRouteOverlay?.removeFromMap()
                // Passenger picked up, so the waiting timer is stopped.
                handler.removeMessages(0)
                startMarker?.remove()
                startMarker = null
                val orderList = pOrder.orderList
                if (orderList != null) {
                    // If any other sub-order in the trip is still below 6, the button is hidden
                    // and tv_got_passenger shown. For example, one passenger at 6 and another at 5
                    // hides it. If orderList is null, the button text is left as it was.
                    val list = orderList.filter { (it.state ?: 0) < 6 }
                    if (list.isNotEmpty()) {
                        slidingButton.invisible()
                        tv_got_passenger.visible()
                    } else
                        slidingButton.text = "开始行程"
                }
            }
            7 -> {
                startMarker?.remove()
                drawEndMarker()
                slidingButton.text = "送达该乘客"
                updateAMapTrack()
                // The ordinal of Device_Sensors is passed as the track client's location mode.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                getTrackInfo()
            }
        }
        // Drawn with zero distance here, so states 3, 4 and 7 show 0.0 km until
        // onCalculateRouteSuccess passes real numbers.
        drawDriverMarker()
        // Ends the parent activity's refresh indicator once the UI reflects the order.
        if (activity is SPOrderDetailActivity) (activity as SPOrderDetailActivity).setRefreshing(false)
    }

    /**
     * The marker is created once and reused. States above 6 get a pin view with the pickup
     * address; other states get the booking pin, anchored at 75% of its height.
     */
    private fun drawStartMarker() {
        if (startMarker == null) {
            val set = MarkerOptions().apply {
                anchor(0.5f, 0.75f)
            }
            startMarker = aMap.addMarker(set)
        }
        if ((order.state ?: 0) > 6) {
            val inflate = layoutInflater.inflate(R.layout.view_map_pin, null)
            val textView = inflate.findViewById<TextView>(R.id.tv_content)
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
            textView.text = order.depAddress
            startMarker?.setIcon(BitmapDescriptorFactory.fromView(inflate))
        } else
            startMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        startMarker?.position = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        startMarker?.isClickable = false
    }

    /**
     * Changes pOrder's list in place instead of swapping the object, so the state-6 check in
     * refreshUI sees the new sub-orders. order itself is not reselected.
     */
    fun onParentOrderChanged(order: TripOrder) {
        pOrder.orderList?.clear()
        order.orderList?.let { pOrder.orderList?.addAll(it) }
        refreshUI()
    }

    /**
     * The old end marker is removed and a new one is built each call, so repeated refreshes leave
     * only one.
     */
    private fun drawEndMarker() {
        endMarker?.remove()
        val inflate = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = inflate.findViewById<TextView>(R.id.tv_content)
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
        textView.text = order.destAddress
        val set = MarkerOptions().apply {
            icon(BitmapDescriptorFactory.fromView(inflate))
            position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
            anchor(0.5f, 0.5f)
        }
        endMarker = aMap.addMarker(set)
        endMarker?.isClickable = false
    }

    /**
     * Builds a two-point path from the marker's old position to lat/lng and animates it over 2
     * seconds. distance is in metres and duration in seconds: 2345 m and 600 s in state 7 give
     * "剩余约2.3公里，预计还需10分钟".
     */
    private fun drawDriverMarker(distance: Float = 0f, duration: Long = 0L) {
        val latLng = LatLng(lat, lng)
        val points = arrayListOf<LatLng>()
        driverMarker?.let { points.add(it.position) }
        points.add(latLng)
        // Any running animation is stopped, and its overlay released, before the marker is moved
        // again. Otherwise an old move could pull it back.
        smoothMarker?.destroy()
        if (driverMarker == null) {
            val set = MarkerOptions().apply { anchor(0.5f, 0.5f) }
            driverMarker = aMap.addMarker(set)
        }
        val snippet = when (order.state) {
            3, 4 -> String.format("距预约点约%.1f公里", distance / 1000)
            5 -> {
                // A server-side start time, when present, overrides the local one on every draw.
                // Started 125 s ago, second = 125, m = 2, s = 5 and the text is "您已等待02:05".
                if (!order.waitTimeDriver.isNullOrEmpty())
                    waitingTime = TimeUtils.parseTime(order.waitTimeDriver)
                // 等待乘客计时
                val currentTimeMillis = System.currentTimeMillis()
                val second =
                    if (waitingTime > 0) (currentTimeMillis - waitingTime) / 1000
                    else {
                        waitingTime = currentTimeMillis
                        0L
                    }
                val m = second / 60
                val s = second % 60
                String.format("您已等待%02d:%02d", m, s)
            }
            6 -> "已接到乘客，待出发"
            7 -> String.format("剩余约%.1f公里，预计还需%d分钟", distance / 1000, duration / 60)
            else -> ""
        }
        driverMarker?.snippet = snippet
        driverMarker?.setIcon(BitmapDescriptorFactory.fromResource(getCarIcon()))
        driverMarker?.position = latLng
        driverMarker?.isClickable = false
        driverMarker?.showInfoWindow()
        driverMarker?.setToTop()
        // Animates only when there was an earlier position; the first draw just places the marker.
        if (points.size > 1 && driverMarker != null) {
            smoothMarker = MovingPointOverlay(aMap, driverMarker)
            smoothMarker?.setPoints(points)
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    private fun changeMapBounds(start: LatLng, end: LatLng, padding: Int = 100) {
        val bounds = with(LatLngBounds.Builder()) {
            include(start)
            include(end)
            build()
        }
        // Padding is given in dp and converted to pixels for the camera update.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(padding)))
    }

    private fun startNavi(startLatLng: LatLng, endLatLng: LatLng, endName: String) {
        val dialog = NaviDialog()
        // NaviDialog receives the start, end and end name under these keys.
        dialog.withArguments("start" to startLatLng, "end" to endLatLng, "endName" to endName)
        dialog.show(childFragmentManager, "navi")
    }

    /**
     * The blocking progress dialog stops a second swipe while the request is in flight;
     * DepartSubscriber gets the response. The next three calls follow the same pattern with their
     * own endpoint and subscriber. A null orderId is sent as an empty string.
     */
    private fun toDepAddress() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/toDepAddress",
            mapOf("orderId" to orderId).toRequestBody()
        )
            .applySchedulers()
            .subscribe(DepartSubscriber(true, this, this, this, this))
    }

    private fun arriveDepAddress() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/arriveDepAddress",
            mapOf("orderId" to orderId).toRequestBody()
        )
            .applySchedulers()
            .subscribe(ArriveSubscriber(true, this, this, this, this))
    }

    private fun confirmOnCar() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/confirmOnCar",
            mapOf("orderId" to orderId).toRequestBody()
        )
            .applySchedulers()
            .subscribe(PickupSubscriber(true, this, this, this, this))
    }

    /**
     * Sends the parent trip's id (pOrder.id) under "orderId", unlike the other state calls, which
     * send the sub-order's id.
     */
    private fun startTrip() {
        showDialog(canCancel = false)
        val id = pOrder.id ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/beganToTravel",
            mapOf("orderId" to id).toRequestBody()
        )
            .applySchedulers()
            .subscribe(ConfirmSubscriber(true, this, this, this, this))
    }

    private fun endTrip() {
        showDialog(canCancel = false)
        val orderId = order.orderId ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/completeTheTravel",
            mapOf("orderId" to orderId).toRequestBody()
        )
            .applySchedulers()
            .subscribe(FinishSubscriber(true, this, this, this, this))
    }

    /**
     * Closes the screen with RESULT_OK only when the message contains the cancelled-order text;
     * any other message is ignored.
     */
    fun onOrderCanceled(msg: String?) {
        if (msg != null && msg.contains("订单已取消")) {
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

    /**
     * For request code 0 with RESULT_OK, passes the returned trip and its type to
     * SPOrderDetailActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null) {
            val order = data.getSerializableExtra("data") as TripOrder
            val type = data.getIntExtra("type", 0)
            if (activity is SPOrderDetailActivity) (activity as SPOrderDetailActivity).updateOrder(order, type)
        }
    }

    /**
     * The cached "aMapTrack" value is read as orderId;sid;tid;trid. If it belongs to another order
     * it is deleted and the method calls itself, which then finds nothing and binds anew. Fewer
     * than four fields also binds anew.
     */
    private fun getTrackInfo() {
        val storeValue = MMKV.defaultMMKV().decodeString("aMapTrack")
        if (storeValue.isNullOrEmpty()) {
            initTrackInfo()
            return
        }
        val split = storeValue.split(";")
        if (split.size > 3)
            if (split[0] == order.orderId && split[0].isNotEmpty())
                startTrack(split[1], split[2], split[3])
            else {
                MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                getTrackInfo()
            }
        else
            initTrackInfo()
    }

    /**
     * Asks the server to bind a track for this driver and order; TrackSubscriber receives the
     * orderId along with the response.
     */
    private fun initTrackInfo() {
        val driverId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        ApiEndpoints.apiService.post(
            "sp/driverOrder/bindAmapTrack",
            mapOf("driverId" to driverId, "orderId" to orderId)
        )
            .applySchedulers()
            .subscribe(TrackSubscriber(true, this, this, this, orderId))
    }

    /**
     * 启动轨迹
     */
    internal fun startTrack(sid: String, tid: String, trid: String) {
        // All three ids must parse as Long. Any parse or client exception is caught, so
        // mTrackParam may stay null and no track starts.
        try {
            mTrackParam = TrackParam(sid.toLong(), tid.toLong()).apply { trackId = trid.toLong() }
            aMapTrackClient.startTrack(mTrackParam, onTrackLifecycleListener)
        } catch (e: Exception) {
        }
    }

    /**
     * Routes to the pickup point in states 3 and 4 and to the destination otherwise. The result
     * comes back through onCalculateRouteSuccess.
     */
    private fun updateAMapTrack() {
        val point = when (order.state) {
            3 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            4 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else -> LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        }
        (activity?.application as MApplication).run {
            routeTo(point.latitude, point.longitude)
        }
    }

    /**
     * The map view is destroyed with the fragment's view, not in onDestroy.
     */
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
     * The route's first coordinate becomes the driver position. allLength is in metres and allTime
     * in seconds; they feed the marker snippet.
     */
    override fun onCalculateRouteSuccess(it: AMapNaviPath?) {
        val path = it ?: return
        path.coordList?.run {
            if (isNotEmpty()) {
                lat = this[0].latitude
                lng = this[0].longitude
            }
        }
        val distance = path.allLength.toFloat()
        val duration = path.allTime.toLong()
        // Removing the previous overlay before assigning the new one keeps only one route drawn.
        drivingRouteOverlay?.removeFromMap()
        val routeOverLay = RouteOverLay(aMap, path, context).apply {
            setStartPointBitmap(null)
            setEndPointBitmap(null)
            setWidth(60f)
            addToMap(intArrayOf(Color.BLACK, Color.RED, Color.BLUE, Color.YELLOW, Color.GRAY),
                path.wayPointIndex)
        }
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = routeOverLay
        // 开启实时导航
        (activity?.application as MApplication).run {
            // Guidance is started on every successful route calculation, and onDestroy stops it.
            aMapNavi.startNavi(NaviType.GPS)
        }
        drawDriverMarker(distance, duration)
        uploadLocation(LatLng(lat, lng))
    }

    /**
     * In states 3, 4, 6 and 7 a new route is requested, and its callback moves the marker and
     * uploads. In any other state, such as 5, the marker is redrawn and the fix uploaded directly.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        location ?: return
        when (order.state) {
            4, 3, 7 -> updateAMapTrack()
            6 -> updateAMapTrack()
            else -> {
                drawDriverMarker()
                uploadLocation(LatLng(location.latitude, location.longitude))
            }
        }
    }

    /**
     * 上传位置
     */
    private fun uploadLocation(it: LatLng) {
        // Message code "23" carries the coordinates, orderId and moduleId as a JSON string nested
        // in "data".
        val map = HashMap<String, Any>()
        map["code"] = "23"
        val dataMap = mutableMapOf(
            "lat" to it.latitude,
            "lon" to it.longitude,
            "orderId" to order.orderId,
            "moduleId" to moduleId
        )
        // The state field is added only while carrying the passenger, state 7.
        if (order.state == 7) dataMap["state"] = 7 //标识为行程中位置
        val json = JSONObject(dataMap).toString()
        map["data"] = json
        val jsonObject = JSONObject(map)
        CommonUtils.log(this, "上传位置---->$jsonObject")
        ServiceController.getInstance().dispatchMessage(jsonObject.toString())
    }

    /**
     * Re-posts itself every 1000 ms only while the state is 5, so the timer stops by itself once
     * the state moves on. It always returns true.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (order.state == 5) {
                    drawDriverMarker()
                    handler.sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
        return true
    }

    /**
     * Gathering stops first, then the track if one was started; clearing mTrackParam keeps a
     * second call from stopping it again.
     */
    internal fun stopTrack() {
        try {
            // 停止定位服务
            aMapTrackClient.stopGather(onTrackLifecycleListener)
            if (mTrackParam != null) {
                aMapTrackClient.stopTrack(mTrackParam, onTrackLifecycleListener)
                mTrackParam = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stops the timer, removes the listeners added in onFirstVisibleToUser, stops navigation and
     * the track. Any exception is ignored so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            val mApplication = activity?.application
            if (mApplication is MApplication)
                mApplication.run {
                    removeLocationListener(this@TripFragment)
                    removeRouteCalculateListener(this@TripFragment)
                    aMapNavi.stopNavi()
                }
            stopTrack()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }
}
