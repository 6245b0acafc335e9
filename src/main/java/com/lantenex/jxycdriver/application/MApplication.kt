/*
 * Application object that sets up image loading, the API layer and chat plugins at start, and
 * keeps app-wide state: the open activities, the latest location fix and shared flags. It owns one
 * location client and the navigation instance, each created on first use, and passes their results
 * to listener lists. Each of these loops runs over a copy, so a listener may remove itself inside
 * its callback.
 */
package com.lantenex.jxycdriver.application

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.BaseApplication
import cn.map.amaplib.RouteCalculateListener
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.NaviLatLng
import com.facebook.drawee.backends.pipeline.Fresco
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.AppSetting
import com.lantenex.jxycdriver.ui.PluginExtension
import io.rong.imkit.RongExtensionManager

open class MApplication : BaseApplication(), AMapNaviListener {
    /** 应用设置（登录页使用），请求一次后保存 */
    var appSettings = ArrayList<AppSetting>()

    /** 重新登录对话框是否在显示，避免重复弹出 */
    var isLoginDialogShowing = false

    /** 当前打开的页面 */
    val activities = ArrayList<Activity?>()

    /** 个人资料页的评价列表 */
    var userList = ArrayList<Any?>()

    private val locationListeners = ArrayList<AMapLocationListener>()

    private val routeCalculateListeners = ArrayList<RouteCalculateListener>()

    /** 导航：规划出的路线交给各 RouteCalculateListener */
    val aMapNavi: AMapNavi by lazy {
        // Registers the application as a listener on first access; routeTo, or any other read,
        // triggers it.
        AMapNavi.getInstance(this).apply { addAMapNaviListener(this@MApplication) }
    }

    /** 定位：记下最近一次位置，再转给各页面的监听 */
    private val locationClient by lazy {
        AMapLocationClient(this).apply {
            setLocationListener { location ->
                if (location != null && location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    // Updated only on a successful fix; every location, including failed or null
                    // ones, still goes to the listeners.
                    latitude = location.latitude
                    longitude = location.longitude
                    bearing = location.bearing
                }
                ArrayList(locationListeners).forEach { it.onLocationChanged(location) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before onCreate throws.
        instance = this
        Fresco.initialize(this)
        ApiEndpoints.init()
        // 聊天页面插件栏的插件（定位、图片…）
        RongExtensionManager.getInstance().registerExtensionModule(PluginExtension())
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Added on create and removed on destroy, so the list holds each activity until it
                // is destroyed.
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    fun startLocation() {
        // The first call builds the client and its listener.
        locationClient.startLocation()
    }

    fun addLocationListener(listener: AMapLocationListener) {
        // A listener added twice is kept once.
        if (!locationListeners.contains(listener)) locationListeners.add(listener)
    }

    fun removeLocationListener(listener: AMapLocationListener) {
        locationListeners.remove(listener)
    }

    fun addRouteCalculateListener(listener: RouteCalculateListener) {
        if (!routeCalculateListeners.contains(listener)) routeCalculateListeners.add(listener)
    }

    fun removeRouteCalculateListener(listener: RouteCalculateListener) {
        routeCalculateListeners.remove(listener)
    }

    /**
     * 规划从当前位置到 (lat, lng) 的驾车路线
     */
    fun routeTo(lat: Double, lng: Double) {
        aMapNavi.calculateDriveRoute(listOf(NaviLatLng(lat, lng)), null, 0)
    }

    override fun onCalculateRouteSuccess(routeIds: IntArray?) {
        // Listeners get aMapNavi's current naviPath rather than the route ids.
        ArrayList(routeCalculateListeners).forEach { it.onCalculateRouteSuccess(aMapNavi.naviPath) }
    }

    /**
     * 记录崩溃日志
     */
    override fun shouldWriteLog(): Boolean {
        return true
    }

    companion object {
        lateinit var instance: MApplication

        /** 最近一次定位 */
        var latitude = 0.0
        /**
         * Like latitude, stays 0.0 until the first successful fix; bearing likewise stays 0.
         */
        var longitude = 0.0
        var bearing = 0f

        /** 后台是否开启认证 */
        var authOpen = false
            /**
             * Only setAuthOpen changes it.
             */
            private set

        fun setAuthOpen(open: Boolean) {
            authOpen = open
        }

        /** 请求参数是否加密提交 */
        var encryptionEnabled = false

        /**
         * Java accessor for encryptionEnabled.
         */
        @JvmStatic
        fun isEncryptionEnabled(): Boolean = encryptionEnabled
    }
}
