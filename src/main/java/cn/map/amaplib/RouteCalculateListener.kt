/*
 * Receives the current navigation path after each successful route calculation; the path may be
 * null.
 */
package cn.map.amaplib

import com.amap.api.navi.model.AMapNaviPath

/**
 * 驾车路线规划成功的回调（MApplication 规划出路线后转给各监听）
 */
interface RouteCalculateListener {
    fun onCalculateRouteSuccess(path: AMapNaviPath?)
}
