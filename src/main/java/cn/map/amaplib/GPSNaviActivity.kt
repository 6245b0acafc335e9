/*
 * Full-screen AMap navigation. onCreate asks AMapNavi for a driving route, the success callback
 * starts GPS navigation, and cancelling in the view closes the page. AMapNaviView needs every
 * lifecycle step forwarded, which onResume, onPause, onSaveInstanceState and onDestroy do.
 */
package cn.map.amaplib

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.AMapNaviView
import com.amap.api.navi.AMapNaviViewListener
import com.amap.api.navi.AMapNaviViewOptions
import com.amap.api.navi.enums.NaviType
import com.amap.api.navi.model.NaviLatLng

/**
 * 导航页面：extras "start"、"end" 起点和终点（LatLng），"icon" 车辆图标；规划出路线后开始 GPS 导航，"退出导航" 关闭页面
 */
class GPSNaviActivity : Activity(), AMapNaviListener, AMapNaviViewListener {
    private val naviView by lazy { AMapNaviView(this) }
    private val aMapNavi by lazy { AMapNavi.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(naviView)
        naviView.viewOptions = AMapNaviViewOptions().apply {
            // The icon extra must be a drawable resource id.
            carBitmap = BitmapFactory.decodeResource(resources, intent.getIntExtra("icon", 0))
        }
        naviView.setAMapNaviViewListener(this)
        naviView.onCreate(savedInstanceState)
        aMapNavi.addAMapNaviListener(this)
        // start and end are required; a missing one fails when its latitude is read.
        val start = intent.getParcelableExtra<LatLng>("start")
        val end = intent.getParcelableExtra<LatLng>("end")
        // One start point and one end point, with no waypoints.
        aMapNavi.calculateDriveRoute(listOf(NaviLatLng(start.latitude, start.longitude)),
                listOf(NaviLatLng(end.latitude, end.longitude)), null, 0)
    }

    override fun onCalculateRouteSuccess(routeIds: IntArray?) {
        aMapNavi.startNavi(NaviType.GPS)
    }

    override fun onNaviCancel() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        naviView.onResume()
    }

    override fun onPause() {
        super.onPause()
        naviView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        naviView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The listener is removed before navigation stops, so this closing page gets no callbacks
        // from the stop; MApplication gets its navigator through the same getInstance call.
        aMapNavi.removeAMapNaviListener(this)
        aMapNavi.stopNavi()
        naviView.onDestroy()
        super.onDestroy()
    }
}
