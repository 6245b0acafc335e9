/*
 * Sends a position heartbeat whenever the Netty channel goes write-idle, reading the saved user id
 * and the app's current bearing and coordinates, then handing a JSON string with code "20" to
 * ServiceController for dispatch.
 */
package com.lantenex.jxycdriver.endpoints

import cn.velviren.netty.ServiceController
import com.lantenex.jxycdriver.application.MApplication
import com.tencent.mmkv.MMKV
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.timeout.IdleState
import io.netty.handler.timeout.IdleStateEvent
import org.json.JSONObject

class HeartBeatHandler : ChannelDuplexHandler() {
     override fun userEventTriggered(ctx: ChannelHandlerContext?, evt: Any?) {
        // Calling super first forwards the event down the pipeline, so later handlers still
        // receive it.
        super.userEventTriggered(ctx, evt)
        if (evt is IdleStateEvent) {
            // Only writer-idle events send a heartbeat; reader-idle and all-idle events are
            // ignored.
            if (evt.state() == IdleState.WRITER_IDLE) {
                sendHeart(ctx)
            }
        }
    }

    private fun sendHeart(ctx: ChannelHandlerContext?) {
        val map = HashMap<String, Any?>()
        map["code"] = "20"
        val id = MMKV.defaultMMKV().decodeString("userId")
        // Without a stored user id, nothing is sent at all.
        if (id.isNullOrEmpty()) {
            return
        }
        // Only report once a location fix is available
        if (MApplication.latitude != 0.0 && MApplication.longitude != 0.0) {
            val mapData = mapOf(
                "bearing" to MApplication.bearing,
                "lat" to MApplication.latitude,
                "lon" to MApplication.longitude,
                "id" to id
            )
            // The data object is nested as a string, so it arrives double-encoded inside the outer
            // JSON's "data" field.
            val data = JSONObject(mapData).toString()
            map["data"] = data
            val json = JSONObject(map).toString()
            ServiceController.getInstance().dispatchMessage(json)
        }
    }
}
