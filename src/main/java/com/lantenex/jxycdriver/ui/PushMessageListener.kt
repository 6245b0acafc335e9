package com.lantenex.jxycdriver.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import cn.velviren.netty.MessageListener
import com.google.gson.Gson
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.ui.special_car.dialog.SPNewOrderDialog
import com.lantenex.jxycdriver.ui.user.dialogs.NewOrderDialog
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/**
 * 推送消息：{"code": "...", "data": "<json>"}，在主线程处理。10 新订单：按司机类型打开新订单对话框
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
        if (code == "10") {
            val dialog = when (MMKV.defaultMMKV().decodeString("userModule")) {
                "2" -> NewOrderDialog::class.java
                "4" -> SPNewOrderDialog::class.java
                else -> return
            }
            val app = MApplication.instance
            app.startActivity(Intent(app, dialog)
                    .putExtra("data", Gson().fromJson(data, PushOrder::class.java))
                    .putExtra("type", 0)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
