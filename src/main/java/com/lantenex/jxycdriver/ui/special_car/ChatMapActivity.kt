/*
 * Lets the user pick a place on a map and hands it back to the calling screen as an activity
 * result. A device fix from the application's location service centres the map and fills the
 * address. While the map is dragged, a pin follows the centre. When the camera stops, a nearby POI
 * search around the centre replaces the address text. The send button returns latitude, longitude
 * and address in the launching intent with RESULT_OK, and refuses while no position is known. Each
 * lifecycle callback is forwarded to the map view.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.ioScheduler
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_chat_map.*

class ChatMapActivity:BaseTitleActivity(),AMapLocationListener{
    // The search still in flight, kept so that a newer camera stop can cancel it before starting
    // another one.
    private var searchDis : Disposable?=null
    private var pinMarker : Marker?= null
    private var lastLatLng : LatLng?= null
    // Stops a second location request from starting while one is pending; only onLocationChanged
    // clears it.
    private var isLocating = false
    // Text that is both shown and returned; a location fix or a finished search overwrites it.
    private var address = "定位中..."
    private val aMap by lazy { mMapView.map }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        setTitle("发送位置")
        tv_right.text = "发送"
        tv_right.setOnClickListener {
           // lastLatLng stays null until a successful fix or a finished search, so sending is
           // refused before either happens.
           if(null == lastLatLng){
               Toast.makeText(this,"未获取到有效位置信息",Toast.LENGTH_SHORT).show()
           }else{
               intent.putExtra("latitude",lastLatLng?.latitude)
               intent.putExtra("longitude",lastLatLng?.longitude)
               intent.putExtra("address",address)
               setResult(Activity.RESULT_OK,intent)
               finish()
           }
        }
        mMapView.onCreate(savedInstanceState)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // The pin follows every intermediate camera position, but the search runs only when
        // movement ends, so one drag gives one search.
        aMap.setOnCameraChangeListener(object: AMap.OnCameraChangeListener{
            override fun onCameraChangeFinish(position: CameraPosition?) {
                position?.target?.let {
                    getPoi(it)
                }
            }

            override fun onCameraChange(position: CameraPosition?) {
                position?.target?.let {
                    drawPin(it)
                }
            }

        })
        tv_location.setOnClickListener {
            if(isLocating){
                return@setOnClickListener
            }
            isLocating = true
            val app = application
            if(app is MApplication){
                app.startLocation()
                app.addLocationListener(this)
            }
        }
        // The first location request starts straight away, the same way the tv_location handler
        // starts one.
        showDialog("定位中")
        isLocating = true
        val app = application
        if(app is MApplication){
            app.startLocation()
            app.addLocationListener(this)
        }
    }

    //绘制中间的大头针
    private  fun drawPin(latLng:LatLng){
        // The marker is created on the first call; later calls only move it.
        if(null == pinMarker){
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
            options.position(latLng)
            pinMarker = aMap.addMarker(options)
        }else{
            pinMarker?.position = latLng
        }
        pinMarker?.isClickable = false
    }
    //位置回调
    override fun onLocationChanged(location: AMapLocation?) {
        isLocating = false
        dismissDialog()
        (application as MApplication).removeLocationListener(this)
        if(null != location){
            // A non-zero errorCode dismisses the dialog but leaves the position, address and pin
            // unchanged.
            if (0 == location.errorCode){
                val latLng = LatLng(location.latitude,location.longitude)
                address = location.address
                lastLatLng = latLng
                tv_address.text = location.address
                drawPin(latLng)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15f))
            }
        }
    }

    //搜索附近位置
    private fun getPoi(latLng: LatLng){
        // Cancelling the earlier search stops its late result from overwriting the address for a
        // newer centre.
        if(null != searchDis && !searchDis!!.isDisposed){
            searchDis?.dispose()
        }
        // An empty keyword and type mean any POI within 1000 m of the centre can match.
        val query = PoiSearch.Query("","")
        val poiSearch = PoiSearch(this,query)
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude,latLng.longitude),1000)
        // The query is wrapped in a one-item Flowable so that PoiSearchFunction's blocking search
        // runs inside the stream after ioScheduler().
        val searchFlowable = Flowable.just(query)
        val baseFlowable = searchFlowable.ioScheduler().flatMap(PoiSearchFunction(poiSearch))
        searchDis = baseFlowable.applySchedulers().subscribe(Consumer<PoiResult> {
            if(it.pois.isNullOrEmpty()){
                address = "未知位置"
            }else{
                // For example, a first POI titled "X" gives the address "X附近".
                address = it.pois[0].title + "附近"
            }
            // Success and failure both record the centre, so sending works even when no place name
            // was found.
            lastLatLng = latLng
            tv_address.text = address
        }, Consumer<Throwable> {
            // A failed search (no result, no network) names the place as unknown.
            address = "未知位置"
            lastLatLng = latLng
            tv_address.text = address
        })
        if(null != searchDis){
            // Ties the search's disposal to this activity.
            searchDis!!.autoDispose(this)
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    // The location listener is removed before teardown, so no callback reaches the destroyed
    // activity.
    override fun onDestroy() {
        val app = application
        if(app is MApplication){
            app.removeLocationListener(this)
        }
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }
}
