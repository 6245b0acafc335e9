package com.lantenex.jxycdriver.ui

import android.os.Handler
import android.os.Looper
import cn.velviren.netty.MessageListener
import org.json.JSONObject

/**
 * 推送消息：{"code": "...", "data": "<json>"}。10 新订单，11 乘客取消订单，12 订单变化。在主线程处理。
 */
object PushMessageListener : MessageListener {
    private val handler = Handler(Looper.getMainLooper())

    override fun onMessage(message: String) {
        val json = JSONObject(message)
        val code = json.optString("code")
        val data = json.optString("data")
        handler.post { handle(code, data) }
    }

    private fun handle(code: String, data: String) {
    }
}
