/*
 * Shows one shared-line trip on a map and moves the driver through each passenger order's states,
 * from heading to the pickup point to dropping the passenger off. The trip comes from the
 * arguments. The first order in it whose state is below 8 becomes the current order. refreshUI
 * then redraws the markers, the route and the swipe button for that order's state. Each swipe
 * sends the request for the current state, and every response replaces order and calls refreshUI
 * again. Location fixes and route results arrive through MApplication listeners, which are
 * registered on first visibility and removed in onDestroy; they move the driver marker and send
 * the position through ServiceController.
 */
package com.lantenex.jxycdriver.ui.special_line.orderlist

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.ResponseSubscriber
import cn.kt.baselib.utils.TimeUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import cn.map.amaplib.GPSNaviActivity
import cn.map.amaplib.RouteCalculateListener
import cn.velviren.netty.ServiceController
import com.amap.api.location.AMapLocation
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
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.net.HttpManager
import com.lantenex.jxycdriver.ui.special_line.BatchArrivedActivity
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity
import com.lantenex.jxycdriver.ui.user.dialogs.ConfirmDialog
import com.lantenex.jxycdriver.ui.special_line.orderlist.UserModuleProvider
import com.lantenex.jxycdriver.callback.getCarIcon
import com.lantenex.jxycdriver.callback.toRequestBody
import kotlinx.android.synthetic.main.sl_fragment_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class SLTripFragment : BaseFragment(), Handler.Callback, RouteCalculateListener, AMapLocationListener {
    companion object {
        /**
         * Builds the fragment with the trip stored under the "data" argument, which pOrder later
         * reads lazily.
         */
        fun instance(order: TripOrder): SLTripFragment {
            val f = SLTripFragment()
            f.withArguments("data" to order)
            f.userVisibleHint = true
            return f
        }
    }

    /**
     * Keeps the saved state from onCreate until onFirstVisibleToUser passes it to
     * mapView.onCreate, since the map view is only created at that later point.
     */
    var bundle: Bundle? = null

    override fun contentViewId(): Int = R.layout.sl_fragment_trip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    /**
     * Read lazily from the "data" argument set by instance; the cast fails if no TripOrder is
     * stored there. refreshUI and onParentOrderChanged change its orderList in place, so they all
     * work on this one instance.
     */
    private val pOrder by lazy {
        arguments?.getSerializable("data") as TripOrder
    }
    /**
     * The order currently being driven. It starts as an empty Order until onFirstVisibleToUser,
     * refresh or a server response replaces it.
     */
    internal var order: Order = Order()
    /**
     * Last known driver position, used for the driver marker, the camera and uploads. 0.0 means no
     * fix yet, which onFirstVisibleToUser takes as the cue to start location. Route results
     * overwrite it with the first point of the calculated path.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0

    private val moduleId: String by lazy {
        UserModuleProvider() ?: ""
    }

    private val aMap: AMap by lazy {
        mapView.map
    }
    /**
     * Calls back into handleMessage, where message what 0 is a one-second tick while waiting for
     * the passenger.
     */
    private val handler: Handler by lazy {
        Handler(this)
    }

    /**
     * mMarker is the driver, mStartMarker the pickup pin and mEndMarker the destination pin. The
     * driver and pickup markers are created once and reused; the end marker is rebuilt on each
     * draw.
     */
    private var mMarker: Marker? = null
    private var mStartMarker: Marker? = null
    private var mEndMarker: Marker? = null
    /**
     * Route line from the last successful route calculation. It is removed when a new route
     * arrives and when the order reaches state 5 or 6.
     */
    private var drivingRouteOverlay: RouteOverLay? = null
    /**
     * Slides mMarker from its previous position to the new one; it is destroyed before each
     * redraw.
     */
    private var smoothMarker: MovingPointOverlay? = null

    /**
     * One-time map setup on first display. mapView.onCreate receives the kept state before any map
     * setting below. The method also wires the buttons, registers with MApplication and picks the
     * current order.
     */
    override fun onFirstVisibleToUser() {
        mapView.onCreate(bundle)

        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // Every info window uses the driver-marker layout and shows the marker's snippet.
        // drawDriverMarker writes the status text into that snippet and calls showInfoWindow.
        aMap.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            override fun getInfoContents(p: Marker?): View? {
                return null
            }

            override fun getInfoWindow(marker: Marker?): View {
                val view = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
                val tvContent: TextView = view.findViewById(R.id.tv_content)
                tvContent.text = marker?.snippet
                return view
            }
        })
        val myLocationStyle: MyLocationStyle = MyLocationStyle()//初始化定位蓝点样式类
        myLocationStyle.strokeColor(Color.TRANSPARENT)//设置定位蓝点精度圆圈的边框颜色的方法。
        myLocationStyle.radiusFillColor(Color.TRANSPARENT)//设置定位蓝点精度圆圈的填充颜色的方法。
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))//设置定位蓝点的icon图标方法。
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)//设置定位蓝点的Style
        // The location dot updates every 5000 ms, and its accuracy circle is made transparent by
        // the two colour settings above.
        myLocationStyle.interval(5000L)
        aMap.setMyLocationStyle(myLocationStyle)
        aMap.isMyLocationEnabled = true

        // Recentres on the stored lat/lng, which is still 0.0, 0.0 if no fix has arrived.
        tv_request_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
        }

        // Opens batch arrival with the whole trip; onActivityResult forwards what it returns.
        tv_batch_action.setOnClickListener {
            val intent = requireActivity().intentFor<BatchArrivedActivity>("data" to pOrder)
            startActivityForResult(intent, 0)
        }

        // Refusing asks for confirmation first. Only dialog button 1 calls stopOrder, which ends
        // the whole trip and closes the activity on success.
        tv_refuse.setOnClickListener {
            val dialog = ConfirmDialog().withArguments("msg" to "拒单后平台将不再给您派送拼车订单，同时您也无法享受平台空位补贴！", "left" to "我再想想",
                    "right" to "仍要拒单")
            dialog.setDialogListener { button, _ ->
                if (button == 1) {
                    stopOrder()
                }
            }

            dialog.show(childFragmentManager, "refuse")
        }

        // Navigation is only offered in state 4, to the pickup, and state 7, to the destination.
        // States 3, 5 and 6 only show a hint, and other states do nothing. A coordinate of 0.0
        // counts as missing, so such an order stops with a toast. The start point is the
        // application's latest position, not this fragment's lat/lng.
        tv_navi.setOnClickListener {
            when (order.state) {
                3 -> {
                    toast("请先点击出发前往预约地点,再开始导航")
                }
                4 -> {
                    if (order.depLat == 0.0 || order.depLon == 0.0) {
                        toast("预约地点异常，无法导航")
                        return@setOnClickListener
                    }
                    val startLatLng = LatLng(MApplication.latitude, MApplication.longitude)
                    val endLatLng = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
                    startNavi(startLatLng, endLatLng)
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
                    val startLatLng = LatLng(MApplication.latitude, MApplication.longitude)
                    val endLatLng = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
                    startNavi(startLatLng, endLatLng)
                }
            }
        }

        // Each swipe sends the request that moves the current order past its state. For example,
        // state 4 calls arriveDepAddress; the order in the response replaces order, and refreshUI
        // redraws for the new state.
        slidingButton.setOnSwipeListener {
            when (order.state) {
                3 -> toDepAddress()
                4 -> arriveDepAddress()
                5 -> confirmOnCar()
                6 -> startTrip()
                7 -> endTrip()
            }
        }

        // Listeners are added only when the application is MApplication. With no stored fix,
        // location is started and the camera waits; otherwise the camera centres on the stored
        // position.
        val application = activity?.application
        if (application is MApplication) {
            application.addRouteCalculateListener(this)
            application.addLocationListener(this)
            lat = MApplication.latitude
            lng = MApplication.longitude
            if (lat == 0.0 || lng == 0.0) {
                application.startLocation()
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            }
        }
        // The current order is the first one in list order whose state is below 8, with a null
        // state counted as 0. For states [8, 3, 5] the index is 1, so the state-3 order is shown.
        // If every state is 8 or above, order stays empty and refreshUI is not called.
        if (!pOrder.orderList.isNullOrEmpty()) {
            val index = pOrder.orderList?.indexOfFirst { (it.state ?: 0) < 8 } ?: -1
            if (index != -1) {
                order = pOrder.orderList?.get(index) ?: Order()
                refreshUI()
            }
        }
    }

    /**
     * Lets the host replace the current order and redraw.
     */
    fun refresh(order: Order) {
        this.order = order
        refreshUI()
    }

    /**
     * Redraws everything that depends on the current order's state. It first resets the batch
     * button, swipe button and passenger label, then each branch sets the swipe text and markers
     * and asks for a route where one is needed. States 5 and 6 drop the route line and the pickup
     * pin. State 5 starts the one-second waiting tick and state 6 stops it. The driver marker is
     * redrawn afterwards, and the host activity's loading indicator is cleared.
     */
    internal fun refreshUI() {
        // The trip's entry for this order (orders are equal by id) takes the returned order too,
        // so the state 6 and 7 checks below read its new state.
        pOrder.orderList?.let { list -> list.indexOf(order).takeIf { it >= 0 }?.let { list[it] = order } }
        tv_batch_action.gone()
        slidingButton.visible()
        tv_got_passenger.gone()
        when (order.state) {
            3 -> {
                slidingButton.text = "出发前往预约地点"
                drawStartMarker()
                // Frames the pickup point and the driver together, with 120 dp of padding.
                changeMapBounds(LatLng(order.depLat
                        ?: 0.0, order.depLon ?: 0.0), LatLng(lat, lng), 120)
                routePath()
            }
            4 -> {
                slidingButton.text = "到达预约地点"
                drawStartMarker()
                routePath()
            }
            5 -> {
                drivingRouteOverlay?.removeFromMap()
                slidingButton.text = "接到该乘客"
                mStartMarker?.remove()
                mStartMarker = null
                handler.sendEmptyMessage(0)
            }
            6 -> {
                drivingRouteOverlay?.removeFromMap()
                handler.removeMessages(0)
                mStartMarker?.remove()
                mStartMarker = null
                // In state 6 the trip can only start once no order in it is below state 6. While
                // any is, the swipe button is hidden and the passenger label shows. For states [6,
                // 5] one order is below 6, so the button stays hidden.
                pOrder.orderList?.filter { (it.state ?: 0) < 6 }?.let { size ->
                    if (size.isNotEmpty()) {
                        slidingButton.invisible()
                        tv_got_passenger.visible()
                    } else {
                        slidingButton.text = "开始行程"
                    }
                }
            }
            7 -> {
                tv_refuse.gone()
                // The batch button appears only when more than one order in the trip is below
                // state 8, for example two passengers still riding.
                val size = pOrder.orderList?.filter { (it.state ?: 0) < 8 }
                if (size != null && size.size > 1) {
                    tv_batch_action.visible()
                }
                mStartMarker?.remove()
                drawEndMarker()
                slidingButton.text = "送达该乘客"
                routePath()
            }
        }
        drawDriverMarker()
        if (activity is SLOrderDetailActivity) {
            (activity as SLOrderDetailActivity).setLoading(false)
        }
    }

    /**
     * Creates the pickup marker once and afterwards only updates its icon and position, so
     * repeated calls reuse one marker. A state above 6 gets a pin labelled with the pickup
     * address; states up to 6 get the booking pin.
     */
    private fun drawStartMarker() {
        if (mStartMarker == null) {
            val options = MarkerOptions()
            options.anchor(0.5f, 0.75f)
            mStartMarker = aMap.addMarker(options)
        }

        if ((order.state ?: 0) > 6) {
            val pinView = layoutInflater.inflate(R.layout.view_map_pin, null)
            val tvContent = pinView.findViewById<TextView>(R.id.tv_content)
            tvContent.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
            tvContent.text = order.depAddress
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromView(pinView))
        } else {
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        }
        mStartMarker?.setPosition(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        mStartMarker?.setClickable(false)
    }

    /**
     * Unlike the pickup marker, the end marker is rebuilt on each call. The old one is removed,
     * and a new pin with the destination address is added, centred on the destination point.
     */
    private fun drawEndMarker() {
        mEndMarker?.remove()

        val options = MarkerOptions()
        val pinView = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = pinView.findViewById<TextView>(R.id.tv_content)

        tvContent.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
        tvContent.text = order.destAddress
        options.icon(BitmapDescriptorFactory.fromView(pinView))
        options.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        options.anchor(0.5f, 0.5f)

        mEndMarker = aMap.addMarker(options)
        mEndMarker?.setClickable(false)
    }

    /**
     * Copies the new trip's orders into the existing pOrder list, because pOrder is a lazy val
     * read from the arguments. The current order itself is not reselected.
     */
    fun onParentOrderChanged(order: TripOrder) {
        pOrder.orderList?.clear()
        order.orderList?.let { pOrder.orderList?.addAll(it) }
        refreshUI()
    }

    /**
     * Moves the driver marker to lat/lng and sets its info text for the current state. The old
     * marker position and the new one form a two-point path, so from the second call on the marker
     * slides there with MovingPointOverlay. On the first call there is only one point, and the
     * marker just appears. mDistance is divided by 1000 for kilometres and mDuration by 60 for
     * minutes; both are 0 unless a route result passes them.
     */
    private fun drawDriverMarker(mDistance: Float = 0F, mDuration: Long = 0L) {
        val targetMoveLatLng = LatLng(lat, lng)
        val points = ArrayList<LatLng>()
        mMarker?.apply {
            points.add(position)
        }
        points.add(targetMoveLatLng)

        // Any running animation is stopped, and its overlay released, before the marker is moved again.
        smoothMarker?.destroy()
        if (mMarker == null) {
            val options = MarkerOptions()
            options.anchor(0.5f, 0.5f)
            mMarker = aMap.addMarker(options)
        }

        var msg = ""
        when (order.state) {
            3, 4 -> {
                // Example: a mDistance of 12500 gives "12.5".
                msg = String.format("距预约点约%.1f公里", mDistance / 1000f)
            }
            // When waitTimeDriver is set, each tick parses it into waitingTime. Otherwise the
            // first tick with waitingTime still 0 records now and shows 00:00, and later ticks
            // count from that moment. After 125 seconds the text shows 02:05.
            5 -> {
                var waitTime = 0L
                if (!order.waitTimeDriver.isNullOrEmpty()) {
                    waitingTime = TimeUtils.parseTime(order.waitTimeDriver)
                }
                val now = System.currentTimeMillis()
                if (waitingTime > 0) {
                    waitTime = (now - waitingTime) / 1000
                } else {
                    waitingTime = now
                }
                msg = String.format("您已等待%02d:%02d", waitTime / 60, waitTime % 60)
            }
            6 -> {
                msg = "已接到乘客，待出发"
            }
            7 -> {
                // Example: 12500 and 1500 give 12.5 km and 25 minutes. The minutes are truncated,
                // so 89 seconds shows 1.
                msg = String.format("剩余约%.1f公里，预计还需%d分钟", mDistance / 1000f, mDuration / 60)
            }
        }
        mMarker?.snippet = msg
        mMarker?.setIcon(BitmapDescriptorFactory.fromResource(getCarIcon()))
        mMarker?.position = targetMoveLatLng
        mMarker?.setClickable(false)
        mMarker?.showInfoWindow()
        mMarker?.setToTop()
        // The slide only runs when a previous position existed, which makes two points.
        if (points.size > 1 && mMarker != null) {
            smoothMarker = MovingPointOverlay(aMap, mMarker)
            smoothMarker?.setPoints(points)
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    /**
     * Fits both points on screen, with the padding given in dp and converted to pixels for the
     * camera.
     */
    private fun changeMapBounds(startLatLng: LatLng, endLatLng: LatLng, offset: Int = 100) {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(startLatLng)
        boundsBuilder.include(endLatLng)
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), requireActivity().dip(offset)))
    }

    /**
     * Hands navigation to GPSNaviActivity, passing the start, the end and the car icon resource as
     * extras.
     */
    private fun startNavi(start: LatLng, end: LatLng) {
        requireActivity().startActivity<GPSNaviActivity>(
                "start" to start,
                "end" to end,
                "icon" to getCarIcon())
    }

    /**
     * The five state requests share one pattern. Each shows a non-cancellable dialog and sends the
     * named path with the order id, or an empty string when it is null. Its subscriber's notify
     * then replaces order with the returned order and redraws.
     */
    private fun toDepAddress() {
        showDialog(canCancel = false)

        HttpManager.api.request("driverOrder/toDepAddress", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        order = obj
                        refreshUI()
                    }
                })
    }

    private fun arriveDepAddress() {
        showDialog(canCancel = false)

        HttpManager.api.request("driverOrder/arriveDepAddress", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        order = obj
                        refreshUI()
                    }
                })
    }

    private fun confirmOnCar() {
        showDialog(canCancel = false)

        HttpManager.api.request("driverOrder/confirmOnCar", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        order = obj
                        refreshUI()
                    }
                })
    }

    /**
     * Starting the trip is sent for the whole trip by parentOrderId rather than for one order.
     * This fits the state-6 rule that no order may still be below state 6. The host is then told
     * through onOrderArrived.
     */
    private fun startTrip() {
        showDialog(canCancel = false)

        HttpManager.api.request("driverOrder/beganToTravel", mapOf("parentOrderId" to (pOrder.id
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        order = obj
                        refreshUI()
                        (activity as? SLOrderDetailActivity)?.onOrderArrived()
                    }
                })
    }

    /**
     * Uses the current order's id; after the redraw, the host's onOrderFinished is called.
     */
    private fun endTrip() {
        showDialog(canCancel = false)

        HttpManager.api.request("driverOrder/completeTheTravel", mapOf("orderId" to (order.orderId
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        order = obj
                        refreshUI()
                        (activity as? SLOrderDetailActivity)?.onOrderFinished()
                    }
                })
    }

    /**
     * Unlike the state requests, the dialog uses showDialog's default cancel setting, and success
     * closes the host activity instead of redrawing.
     */
    private fun stopOrder() {
        showDialog()

        HttpManager.api.request("driverOrder/stopOrder", mapOf("parentOrderId" to (pOrder.id
                ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<Order>(true, this@SLTripFragment, this@SLTripFragment) {
                    override fun notify(obj: Order) {
                        activity?.finish()
                    }
                })
    }

    /**
     * The map view receives the fragment's lifecycle calls here and in onPause, onDestroyView,
     * onLowMemory and onSaveInstanceState.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * Only a successful result that carries data is forwarded. The returned trip and the type
     * extra (0 when absent) go to the host's onBatchArrived.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 comes from the batch action button.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data != null) {
                        val pOrder = data.getSerializableExtra("data") as TripOrder
                        val type = data.getIntExtra("type", 0)
                        if (activity is SLOrderDetailActivity) {
                            (activity as SLOrderDetailActivity).onBatchArrived(pOrder, type)
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the application for a route to the pickup point in states 3 and 4, and to the
     * destination in every other state. The result comes back through onCalculateRouteSuccess. The
     * cast requires the application to be MApplication.
     */
    private fun routePath() {
        val point = when (order.state) {
            3, 4 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else -> LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        }
        (activity?.application as MApplication).routeTo(point.latitude, point.longitude)
    }

    /**
     * The map view is destroyed together with the fragment's view, before the base class tears the
     * view down.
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
     * In states 3, 4 and 7, each fix only triggers a new route calculation; the route result then
     * sets the position, redraws the marker and uploads. In other states the fix updates lat/lng,
     * redraws the marker and is uploaded directly.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (order.state == 7 || order.state == 3 || order.state == 4) {
            routePath()
            return
        }
        location?.apply {
            lat = latitude
            lng = longitude
        }
        drawDriverMarker()
        location?.apply {
            uploadLocation(LatLng(latitude, longitude))
        }
    }

    /**
     * Builds a message with code "23" that carries position, trip id and module id, and hands it
     * to ServiceController. "state" is added only while the order is in state 7.
     */
    private fun uploadLocation(latLng: LatLng) {
        val map = HashMap<String, Any>()
        map["code"] = "23"
        val msg = mutableMapOf<String, Any?>("lat" to latLng.latitude, "lon" to latLng.longitude)
        msg["parentOrderId"] = pOrder.id
        msg["moduleId"] = moduleId

        if (order.state == 7) {
            // 乘坐中
            msg["state"] = "1"
        }

        // data holds the inner object as JSON text inside the outer object, so the position is
        // encoded twice.
        map["data"] = JSONObject(msg).toString()
        val obj = JSONObject(map)
        ServiceController.getInstance().dispatchMessage(obj.toString())
    }

    /**
     * The what-0 tick redraws the marker every second while the order is in state 5. The first
     * tick after the state changes returns without reposting, which ends the loop.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (order.state != 5) {
                    return true
                }
                // 等待乘客期间每秒刷新等待时长
                drawDriverMarker()
                handler.sendEmptyMessageDelayed(0, 1000L)
            }
        }
        return true
    }

    /**
     * Stops the waiting tick, unregisters both listeners and stops navigation. Any exception here
     * is swallowed, so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            val application = activity?.application
            if (application is MApplication) {
                application.removeLocationListener(this)
                application.removeRouteCalculateListener(this)
                application.aMapNavi.stopNavi()
            }
        } catch (ignored: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Start of the passenger wait. It is compared against System.currentTimeMillis and is set
     * either from waitTimeDriver or from the first state-5 tick.
     */
    internal var waitingTime = 0L

    /**
     * Handles a finished route. The driver position becomes the path's first point, and the old
     * route line is replaced by the new one, drawn 60 wide without start or end icons. Navigation
     * is then started in GPS mode, the marker is redrawn with the route's length and time, and the
     * position is uploaded.
     */
    override fun onCalculateRouteSuccess(path: AMapNaviPath?) {
        path?.apply {
            if (!coordList.isNullOrEmpty()) {
                lat = coordList[0].latitude
                lng = coordList[0].longitude
            }
            // allLength and allTime go to drawDriverMarker, which divides them by 1000 and 60 for
            // display.
            val length = allLength.toFloat()
            val time = allTime.toLong()
            drivingRouteOverlay?.removeFromMap()
            val overlay = RouteOverLay(aMap, path, context)
            overlay.apply {
                setStartPointBitmap(null)
                setEndPointBitmap(null)
                setWidth(60f)
                addToMap(intArrayOf(Color.BLACK, Color.RED, Color.BLUE, Color.YELLOW, Color.GRAY), wayPointIndex)
            }
            drivingRouteOverlay?.removeFromMap()
            drivingRouteOverlay = overlay

            (activity?.application as MApplication).aMapNavi.startNavi(NaviType.GPS)
            drawDriverMarker(length, time)
            uploadLocation(LatLng(lat, lng))
        }
    }
}
