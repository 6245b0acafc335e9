/*
 * Shows a pushed taxi order as a centred dialog activity and lets the driver take it or open its
 * details. It reads a PushOrder from the intent and fills the fee, surcharge, time, address and
 * remark views. It also speaks a summary, marks the start and end on a static map, and then draws
 * a driving route that is computed off the main thread. A 30-second countdown labels the action
 * button and closes the dialog when it runs out. The button either posts responseOrder or, when
 * type is 2, fetches the detail of parentOrderId, and a detail fetch that succeeds opens
 * TCOrderDetailActivity.
 */
package com.lantenex.jxycdriver.ui.taxi.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Toast
import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.*
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.map.amaplib.util.TTSController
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
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.endpoints.ApiException
import com.lantenex.jxycdriver.net.RespSubscriber
import com.lantenex.jxycdriver.ui.taxi.TCOrderDetailActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_new_tc_order.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.wrapContent

class NewTCOrderDialog : DialogActivity() {

    /**
     * The cast fails on first access if the intent carries no PushOrder under "data".
     */
    private val order by lazy { intent.getSerializableExtra("data") as PushOrder }
    private val amap by lazy { mapView.map }
    /**
     * May be null if no userId was stored; takeOrder sends it as it is.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Defaults to 0; 2 turns the button into a detail button, and 1 makes a successful take close
     * the dialog instead of loading details.
     */
    private val type by lazy {
        intent.getIntExtra("type",0)
    }
    /**
     * A missing coordinate falls back to 0.0, so the marker is drawn at that point.
     */
    private val startLatLng by lazy { LatLng(order.depLat?:0.0, order.depLon?:0.0) }
    private val endLatLng by lazy { LatLng(order.destLat?:0.0, order.destLon?:0.0) }
    /**
     * Parses the order time with the "yyyy-MM-dd HH:mm" pattern, then prefixes the day text to a
     * "MM月dd日 HH:mm" rendering; it is used both on screen and in the spoken text.
     */
    private val orderTime: String by lazy {
        val timestamp = TimeUtils.toMillis(order.orderTime, "yyyy-MM-dd HH:mm")
        TimeUtils.dayText(timestamp) + " " + TimeUtils.format(timestamp, "MM月dd日 HH:mm")
    }

    private val ttsController by lazy {
        TTSController.getInstance(this@NewTCOrderDialog)
    }


    //路径
    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_new_tc_order)
        window.setGravity(Gravity.CENTER)
        // The dialog takes 85% of the screen width and wraps its height, e.g. 1080 px wide gives
        // 918 px.
        window.setLayout((CommonUtils.screenWidth(this) * 0.85).toInt(), wrapContent)
        mapView.onCreate(savedInstanceState)
        setFinishOnTouchOutside(false)
        // The map is 2.8 times wider than it is tall: for 1080 px, 918 / 2.8 truncates to 327 px.
        mapView.layoutParams.height= ((CommonUtils.screenWidth(this))*0.85/2.8).toInt()
        mapView.requestLayout()

        // Every gesture and control is switched off, so the map is a fixed preview framed only by
        // code.
        amap.uiSettings.isZoomControlsEnabled = false
        amap.uiSettings.isRotateGesturesEnabled = false
        amap.uiSettings.isScaleControlsEnabled = false
        amap.uiSettings.isTiltGesturesEnabled = false
        amap.uiSettings.isZoomGesturesEnabled = false
        amap.uiSettings.isCompassEnabled = false
        amap.uiSettings.setScrollGesturesEnabled(false)



        tv_close.setOnClickListener {
            finish()
        }
        tv_action.setOnClickListener {
            if (type==2) {
                //详情
                getOrderDetail(order.parentOrderId?:"")
            } else {
                takeOrder()
            }
        }
        // Must run before setUI, which speaks the order summary.
        ttsController.init()

        setUI()
        // Runs after setUI because drawMarker calls amap.clear(); the route overlay added later
        // therefore survives.
        routeSearch()
    }

    private fun setTime(text:String){
        // Enlarges and bolds everything except the final two characters, which are the label. For
        // "25\n接单" (length 5) the span is 0..3, covering the number and the newline.
        tv_action.text = StringWrapper(text).textSize(0,text.length-2,16).textStyle(0,text.length-2,Typeface.BOLD).build()
    }


    /**
     * Created in setUI and cancelled and nulled in onDestroy.
     */
    private var countDownTimer:CountDownTimer?=null

    /**
     * 设置界面
     */
    private fun setUI() {
        val currentPoint = LatLng(MApplication.latitude, MApplication.longitude)
        tv_distance.text = String.format(getString(R.string.str_start_distance),order.distance)
        tv_order_type.text = order.orderType
        rl_map.hide()
        // The colon in orderTime becomes "点" and "分" is appended, so "08:30" is spoken as
        // "08点30分".
        val ttsText = String.format(getString(R.string.str_new_order_info), order.orderType,
                order.distance, order.depAddress, orderTime.replace(":", "点", false) + "分")

        val serviceFee= order.appointmentServiceFee.formatMoney()
        val serviceKm= order.appointmentServiceKm.formatMoney()
        val discountFee= order.appointmentServiceDiscountFee.formatMoney()
        // Null fees count as 0; a discount applies only when the discounted fee is below a
        // positive fee. For example, fee 20 with discount 15 gives true, and a null fee gives
        // false.
        val isDiscount= (order.appointmentServiceDiscountFee?:0.0<order.appointmentServiceFee?:0.0)&&(order.appointmentServiceFee?:0.0>0)
        // Appointment orders get a second line with the service distance.
        val price= if(order.isAppointmentOrder?.toInt()==1){
            if(!isDiscount){
                "服务费${serviceFee}元\n服务费距离${serviceKm}公里"
            }else{
                "服务费折后价${discountFee}元,原价${serviceFee}元\n服务费距离${serviceKm}公里"
            }
        }else{
            if(!isDiscount){
                "服务费${serviceFee}元"
            }else{
                "服务费折后价${discountFee}元,原价${serviceFee}元"
            }
        }
        // The offsets depend on the fixed text. "服务费" is 3 characters, so the fee starts at 3, and
        // "服务费折后价" is 6. After the discounted fee comes "元,原价", 4 characters. With discountFee
        // "15.00" the spans are 6..11 and 15..(15+fee length). Editing the literals means updating
        // these numbers.
        val priceBuilder=StringWrapper(price) 
        if(!isDiscount){
            priceBuilder.textSize(3,3+serviceFee.length,20).styled(3,3+serviceFee.length)
        }else{
            priceBuilder
                    .textSize(6,6+discountFee.length,20)
                    .styled(6,6+discountFee.length)
                    .textSize(6+discountFee.length+4,6+discountFee.length+4+serviceFee.length,20)
                    .styled(6+discountFee.length+4,6+discountFee.length+4+serviceFee.length)
        }
        if(order.isAppointmentOrder?.toInt()==1){
            // The price text ends with "公里", so the distance span ends 2 characters before the end
            // and starts serviceKm.length earlier.
            priceBuilder.textSize(price.length-2-serviceKm.length,price.length-2,20)
                    .styled(price.length-2-serviceKm.length,price.length-2)
        }
        tv_service_money.text = priceBuilder.build()
        // "加价" is 2 characters, so the amount spans from 2 up to the trailing "元".
        if (order.redPacketFee ?: 0.0 > 0) {
            tv_price.show()
            val status = "加价" + order.redPacketFee.formatMoney() + "元"
            tv_price.text = StringWrapper(status)
                    .setColor(this, 2, status.length - 1, R.color.red_e82)
                    .textSize(2, status.length - 1, 18).build()
        } else {
            tv_price.hide()
        }

        tv_content1.text = orderTime
        tv_content2.text = order.depAddress
        tv_content3.text = order.destAddress

        if (order.remark.isNullOrEmpty()) {
            tv_content4.hide()
        } else {
            tv_content4.show()
            tv_content4.text = order.remark
        }


        rl_map.show()


        drawMarker(startLatLng, endLatLng)
        ttsController.speak(ttsText)
        // Type 2 shows "30S" at once; ticks then rewrite the label without the "S".
        if(type==2){
            setTime(
                    String.format("%sS\n详情", 30)
            )
        }

        // 30000 ms in 1000 ms steps. The label shows whole seconds by integer division (29999 ms
        // gives 29). When time runs out, the dialog closes without sending any request.
        countDownTimer=object: CountDownTimer(30000,1000){
            override fun onFinish() {
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                if(type==2){
                    setTime(
                            String.format("%s\n详情", millisUntilFinished / 1000)
                    )
                }else{
                    setTime(
                            String.format("%s\n接单", millisUntilFinished / 1000)
                    )
                }
            }


        }
        countDownTimer?.start()
        tv_action.isEnabled = true;

    }

    /**
     * The route-search subscriber; any earlier one is disposed before a new search, and it is
     * disposed again in onDestroy.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null

    /**
     * 路径搜索
     */
    private fun routeSearch() {
        val startPoint = LatLonPoint(order.depLat?:0.0, order.depLon?:0.0)
        val routeSearch = RouteSearch(this)
        val endPoint = LatLonPoint(order.destLat?:0.0, order.destLon?:0.0)
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        // Uses the default driving strategy with no pass-by points, no avoid polygons and an empty
        // avoid road.
        val query = RouteSearch.DriveRouteQuery(fromAndTo,
                RouteSearch.DRIVING_SINGLE_DEFAULT, null, null, "")

        mDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }

        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {}

            override fun onNext(result: DriveRouteResult?) {
                onRouteResult(result)
            }

            private fun onRouteResult(result: DriveRouteResult?) {
                // Only the first path is used. Its distance in metres is divided by 1000 as a
                // float, so 12345 m gives 12.345 before formatting.
                if (result?.paths?.isNotEmpty() == true) {
                    val path = result.paths[0]
                    val distance = path.distance / 1000
                    tv_all_distance.text = String.format(getString(R.string.str_all_mill), distance)
                    drawDriveOverlay(path, startPoint, endPoint)
                }
            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
            }

        }

        // calculateDriveRoute blocks on the network, so it runs on the io scheduler. A null result
        // or a thrown exception becomes an error that onError only prints, which leaves the total
        // distance and the route line unset.
        Flowable.just(query)
                .ioScheduler()
                .flatMap {
                    //路径规划搜索
                    try {
                        val drivePath = routeSearch.calculateDriveRoute(query)
                        if (drivePath != null) {
                            Flowable.just(drivePath)
                        } else {
                            Flowable.error<DriveRouteResult>(ApiException(-1, "路径规划出错"))
                        }
                    } catch (e: Exception) {
                        Flowable.error<DriveRouteResult>(e)
                    }
                }
                .defaultScheduler()
                .subscribe(mDisposable)
        mDisposable?.autoDispose(this)
    }

    /**
     * 绘制路线
     */
    private fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        // Inside apply the field still holds the previous overlay, because the assignment happens
        // only after apply returns. The new route is therefore added before the old one is
        // removed.
        drivingRouteOverlay = DrivingRouteOverlay(this, amap, path, startPoint, endPoint).apply {
            setNodeIconVisible(false)//不显示节点
            setColorfulLine(false)//分段线
            addToMap()//添加路线
            this@NewTCOrderDialog.drivingRouteOverlay?.removeFromMap()//清除上一条路线
        }
        //缩放到路线范围
        drivingRouteOverlay?.zoomToSpan(dip(30))
    }

    /**
     * 地图绘制
     */
    private fun drawMarker(startLatLng: LatLng, endLatLng: LatLng) {
        // Removes every marker and overlay on the map, including any route already drawn.
        amap.clear()
        amap.addMarker(MarkerOptions().apply {
            icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_start))
            position(startLatLng)
        })
        amap.addMarker(MarkerOptions().apply {
            icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_end_pin))
            position(endLatLng)
        })
        changeMapBounds(startLatLng, endLatLng)
    }

    /**
     * 设置地图中心合适点
     */
    private fun changeMapBounds(start: LatLng, end: LatLng) {
        val bounds = LatLngBounds.Builder()
        bounds.include(start)
        bounds.include(end)
        // Frames both points with 50 dp of padding; this is replaced by the route's 30 dp framing
        // once a route arrives.
        amap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dip(50)))
    }

    /**
     * 抢单
     */
    private fun takeOrder() {
        // A null orderId is sent as an empty string. showError is false, so this subscriber's own
        // onError supplies the toasts.
        showDialog()
        val param = mapOf(
                "driverId" to userId,
                "orderId" to (order.orderId ?: "")
        )
        ApiEndpoints.api.postJson("tc/driverOrder/responseOrder", param.toRequestBody())
                .defaultScheduler()
                .subscribe(GrabOrderSubscriber(false, this))
    }


    /**
     * 获取订单详情
     */
    private fun getOrderDetail(id: String) {
        // Shows a progress dialog the driver cannot cancel; failures are toasted because showError
        // is true.
        this.showDialog(canCancel = false)
        val param = mapOf(
                "orderId" to id
        )
        ApiEndpoints.api.postJson("tc/driver/getOrderInfo", param.toRequestBody())
                .defaultScheduler()
                .subscribe(OrderInfoSubscriber(true, this))
    }


    inner class OrderInfoSubscriber(private val showError: Boolean, helper: RequestHelper) : RespSubscriber<Order>(helper) {

        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                // If the application is not an MApplication, nothing happens and the dialog stays
                // open.
                if(application is MApplication ){
                    val activityList=(application as MApplication).activities.toMutableList()
                    // If a TCOrderDetailActivity is already in the list, it and the screens above it
                    // (this dialog aside) are closed before the new order's detail screen starts.
                    val index= activityList.indexOfFirst { it is TCOrderDetailActivity }
                    if(index!=-1){
                        activityList.subList(index,activityList.size-1).forEach {activity-> activity?.finish() }
                    }

                    // Passes the Order as "data" with request code 1, then closes this dialog.
                    startActivityForResult<TCOrderDetailActivity>(1, "data" to it)
                    finish()
                }
            }
        }

        override fun showToast(): Boolean {
            return showError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }


    inner class GrabOrderSubscriber(private val showError: Boolean, helper: RequestHelper) : RespSubscriber<String>(helper) {

        /**
         * The success toast always shows. The response is treated as the order id; if it is null,
         * the dialog stays open whatever the type.
         */
        override fun onSuccess(resp: String?, msg: String?) {
            Toast.makeText(this@NewTCOrderDialog, "抢单成功", Toast.LENGTH_SHORT).show()
            resp?.let {
                if (type != 1) {
                    getOrderDetail(id = it)
                } else {
                    finish()
                }
            }
        }

        override fun showToast(): Boolean {
            return showError
        }


        /**
         * Messages containing "已接单" or "已取消" close the dialog. Any other error only shows a toast,
         * so the driver can retry while the countdown runs.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            if (msg.contains("已接单")) {
                Toast.makeText(this@NewTCOrderDialog, "订单已被抢", Toast.LENGTH_SHORT).show()
                finish()
            } else if (msg.contains("已取消")) {
                Toast.makeText(this@NewTCOrderDialog, "订单已取消", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this@NewTCOrderDialog, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Each lifecycle callback is forwarded to mapView, which needs them to manage its rendering.
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }


    /**
     * Cancelling the timer stops onFinish from calling finish later. Exceptions are swallowed so
     * that super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            mDisposable?.let {
                if (!it.isDisposed) it.dispose()
            }

            mapView.onDestroy()
            countDownTimer?.cancel()
            countDownTimer=null

        } catch (e: Exception) {
            //ignore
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

    /**
     * Back does nothing; the dialog closes only via the close button, the countdown or a request
     * result.
     */
    override fun onBackPressed(){
        //禁止取消
    }

}
