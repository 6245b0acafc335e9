/*
 * Draws a DrivePath on an AMap. points builds one list from the start point, every step's polyline
 * points and the end point, and addToMap draws it as one line plus optional step markers. Set the
 * node and color options before addToMap, which reads them once; removeFromMap takes off what was
 * drawn.
 */
package cn.map.amaplib.overlay

import android.content.Context
import android.graphics.Color
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath

/**
 * 驾车路线图层：起点到终点的路线（各段折线连成一条），可选每段的节点标记
 */
class DrivingRouteOverlay(private val context: Context, private val aMap: AMap, private val path: DrivePath,
                          private val start: LatLonPoint, private val end: LatLonPoint) {
    private var nodeIconVisible = true
    private var colorfulLine = true
    /**
     * Holds only the latest line, so removeFromMap removes just that one.
     */
    private var polyline: Polyline? = null
    private val nodeMarkers = ArrayList<Marker>()

    fun setNodeIconVisible(visible: Boolean) {
        nodeIconVisible = visible
    }

    /**
     * 彩色线按每段区分颜色，否则一种颜色
     */
    fun setColorfulLine(colorful: Boolean) {
        colorfulLine = colorful
    }

    private fun points(): List<LatLng> {
        val points = arrayListOf(LatLng(start.latitude, start.longitude))
        // Null steps or polylines are skipped; with none at all, the line runs straight from start
        // to end.
        path.steps?.forEach { step -> step.polyline?.forEach { points.add(LatLng(it.latitude, it.longitude)) } }
        points.add(LatLng(end.latitude, end.longitude))
        return points
    }

    fun addToMap() {
        val options = PolylineOptions().addAll(points()).width(18f).color(Color.parseColor("#1E88E5"))
        if (colorfulLine) {
            // One color per step index, alternating: steps 0 and 2 get the base color, step 1 the
            // second color.
            options.colorValues(path.steps?.indices?.map { if (it % 2 == 0) Color.parseColor("#1E88E5") else Color.parseColor("#43A047") })
        }
        polyline = aMap.addPolyline(options)
        if (nodeIconVisible) {
            // Puts a marker at the first point of each step; steps with no points get none.
            path.steps?.mapNotNull { it.polyline?.firstOrNull() }?.forEach {
                nodeMarkers.add(aMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude))
                        .icon(BitmapDescriptorFactory.defaultMarker())))
            }
        }
    }

    fun removeFromMap() {
        polyline?.remove()
        polyline = null
        nodeMarkers.forEach { it.remove() }
        nodeMarkers.clear()
    }

    /**
     * 移动视角使整条路线可见，padding 为边距像素
     */
    fun zoomToSpan(padding: Int) {
        val builder = LatLngBounds.builder()
        // points always holds start and end, so the bounds are never empty.
        points().forEach { builder.include(it) }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
    }
}
