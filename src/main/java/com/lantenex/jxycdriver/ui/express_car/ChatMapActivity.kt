/*
 * Lets the user pick a place on a map and hands it back to the calling screen. On start it asks
 * the application for a location fix, and the fix moves the camera there. Each camera movement
 * redraws one pin at the map centre. When a movement finishes, a POI search runs near that centre,
 * and its first hit becomes the address label. Pressing send puts latitude, longitude and address
 * into the intent, waits for a map screenshot, saves it as a JPEG and returns RESULT_OK.
 * lastLatLng and address are shared state, written by both the location callback and the search
 * callbacks.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Toast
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.activity_chat_map.*
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class ChatMapActivity : BaseTitleActivity(), AMapLocationListener {

    /**
     * Lazy, so the map is first fetched after setContentView has inflated mMapView.
     */
    private val aMap by lazy {
        mMapView.map
    }
    /**
     * Holds the running POI search so that the next finished camera move can cancel it.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Created once on the first drawPin call and moved afterwards, so at most one pin exists.
     */
    private var pinMarker: Marker? = null
    /**
     * Stays null until a successful fix or any search outcome, and send is refused while it is
     * null.
     */
    private var lastLatLng: LatLng? = null
    private var isLocating = false
    /**
     * Starts as placeholder text and is sent as "poi" unless a fix or a search has replaced it.
     */
    private var address = "定位中..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        setTitle("发送位置")
        tv_right.text = "发送"
        tv_right.setOnClickListener {
            if (lastLatLng == null) {
                Toast.makeText(this, "未获取到有效位置信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            intent.putExtra("lat", lastLatLng?.latitude)
            intent.putExtra("lng", lastLatLng?.longitude)
            intent.putExtra("poi", address)
            // setResult and finish run only inside the screenshot callback. If saveAsFile returns
            // null, the result is still RESULT_OK, just without the "uri" extra.
            aMap.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap?) {
                    Log.d("AMap", "高德地图截图onMapScreenShot")
                    bitmap?.saveAsFile(application)?.let {
                        intent.putExtra("uri", it.absolutePath)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                override fun onMapScreenShot(bitmap: Bitmap?, i: Int) {}
            })

        }
        // Forwarded before the first use of aMap on the next line.
        mMapView.onCreate(savedInstanceState)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // Runs the search only when a movement ends, not on every frame of a drag.
            override fun onCameraChangeFinish(position: CameraPosition?) {
                val target = position?.target
                target?.let {
                    getPoi(it)
                }
            }

            // Keeps the pin at the centre target while the camera is still moving.
            override fun onCameraChange(position: CameraPosition?) {
                val target = position?.target
                target?.let {
                    drawPin(it)
                }
            }
        })
        // isLocating ignores taps while a fix is still pending.
        tv_location.setOnClickListener {
            if (isLocating) {
                return@setOnClickListener
            }
            isLocating = true
            application?.let {
                if (it is MApplication) {
                    it.startLocation()
                    it.addLocationListener(this)
                }
            }
        }
        // Initial request, done the same way as the tv_location tap. The dialog is closed in
        // onLocationChanged.
        showDialog("定位中")
        isLocating = true
        application?.let {
            if (it is MApplication) {
                it.startLocation()
                it.addLocationListener(this)
            }
        }
    }

    private fun drawPin(latLng: LatLng) {
        if (pinMarker == null) {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
            options.position(latLng)
            pinMarker = aMap.addMarker(options)
        } else {
            pinMarker!!.position = latLng
        }
        pinMarker?.isClickable = false
    }


    /**
     * Handles one fix only: the listener is removed on the first callback. A non-zero errorCode
     * still clears isLocating but leaves address, lastLatLng and the pin unchanged.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        isLocating = false
        dismissDialog()
        (application as MApplication).removeLocationListener(this)
        if (aMapLocation != null) {
            if (aMapLocation.errorCode == 0) {
                val loc = LatLng(aMapLocation.latitude, aMapLocation.longitude)
                address = aMapLocation.address
                lastLatLng = loc
                tv_address.text = aMapLocation.address
                drawPin(loc)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f))
            }
        }
    }

    private fun getPoi(latLng: LatLng) {
        // Cancels a search from an earlier camera stop so a late result cannot overwrite the newer
        // address.
        searchDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // Empty keyword and type: results are limited only by the bound below, a 1000 m radius
        // around the map centre.
        val query = PoiSearch.Query("", "")
        val poiSearch = PoiSearch(this, query)
        val bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        poiSearch.bound = bound
        val flowable = Flowable.just(query)
            .ioScheduler()
            .flatMap(PoiSearchFunction(poiSearch))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<PoiResult> {
                // Example: a first POI titled "X" gives address "X" followed by the fixed suffix.
                override fun accept(t: PoiResult) {
                    val poi = t.pois
                    if (poi == null || poi.isEmpty()) {
                        address = "未知位置"
                    } else {
                        address = poi[0].title + "附近"
                    }
                    // Set in both branches, so send uses the pin's centre even when no POI was
                    // found.
                    lastLatLng = latLng
                    tv_address.text = address
                }
            }, Consumer<Throwable> {
                // A failed search (no result, no network) names the place as unknown.
                address = "未知位置"
                lastLatLng = latLng
                tv_address.text = address
            })
        // Kept for cancellation in the next getPoi call, and also passed to autoDispose together
        // with this activity.
        searchDisposable = flowable
        flowable.autoDispose(this)
    }

    /**
     * Turns the blocking searchPOI call into a Flowable. A null result and any thrown exception
     * both become error signals, which reach the error consumer in getPoi.
     */
    class PoiSearchFunction(private val search: PoiSearch) : Function<PoiSearch.Query, Flowable<PoiResult>> {
        override fun apply(it: PoiSearch.Query): Flowable<PoiResult> {
            return runSearch(it)
        }

        private fun runSearch(it: PoiSearch.Query): Flowable<PoiResult> {
            try {
                // The query is assigned on every call because one PoiSearch instance is reused.
                search.query = it
                val result = search.searchPOI()
                if (result != null) {
                    return Flowable.just(result)
                }
                return Flowable.error(Throwable("未知位置"))
            } catch (e: Exception) {
                return Flowable.error(e)
            }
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

    /**
     * Unregisters first so that a fix still pending cannot reach this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        application?.let {
            if (it is MApplication) {
                it.removeLocationListener(this)
            }
        }
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }


    /**
     * Writes the bitmap as a quality-100 JPEG into the external cache directory. The random UUID
     * name keeps repeated sends from overwriting each other. Returns the file, or null when the
     * directory is null or absent or the write throws.
     */
    fun Bitmap.saveAsFile(app: Application): File? {
        val file = app.externalCacheDir
        file?.let {
            Log.d("ExtBitmap", "开始储存Bitmap到文件...")
            if (it.exists()) {
                try {
                    val f = File(it, "cache_bitmap_${UUID.randomUUID()}.jpg")
                    // use closes the stream even when compress throws, and the catch below then
                    // turns that failure into null.
                    FileOutputStream(f).use { fos ->
                        compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                    }
                    Log.d("ExtBitmap", "储存成功！..." + f.absolutePath)
                    return f
                } catch (e: Exception) {
                    Log.d("ExtBitmap", "储存失败...")
                }
            } else {
                Log.d("ExtBitmap", "缓存文件夹不存在，储存失败...")
            }
        }
        // Reached on every failure path, including a caught exception, so this line is logged
        // after the more specific message.
        Log.d("ExtBitmap", "缓存文件夹不存在，储存失败...")
        return null
    }

}
