/*
 * Lets the user enter an API base URL, a socket host and a socket port, and stores them as one
 * Gson-serialized Config JSON string under the MMKV key "config". Saving checks the three fields
 * first, and reset deletes that key. Neither action changes ApiEndpoints; the code here only
 * writes to storage. When a saved config is present on opening, the fields are filled from the
 * live ApiEndpoints values rather than from the stored JSON.
 */
package com.lantenex.jxycdriver.ui.user

import android.os.Bundle
import android.widget.Toast
import com.google.gson.Gson
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Config
import com.lantenex.jxycdriver.ui.common.BaseTitleActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_debug_setting_activty.*

class DebugSettingActivity : BaseTitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting_activty)
        setTitle("设置请求地址")
        tv_save.setOnClickListener {
            val url = et_content.text.toString().trim()
            val host = et_content1.text.toString().trim()
            val port = et_content2.text.toString().trim()
            // The fields are checked in order; only the first empty or bad one is reported and
            // nothing is saved.
            if (url.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "接口地址不能为空", Toast.LENGTH_SHORT)
                        .show()
                return@setOnClickListener
            }
            if (host.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "socket地址不能为空", Toast.LENGTH_SHORT)
                        .show()
                return@setOnClickListener
            }
            if (port.isEmpty()) {
                Toast.makeText(this@DebugSettingActivity, "socket端口不能为空", Toast.LENGTH_SHORT)
                        .show()
                return@setOnClickListener
            }
            // Non-numeric text such as "80a" or "80.5" is rejected here, so the toInt() call below
            // cannot throw.
            if (port.toIntOrNull() == null) {
                Toast.makeText(this@DebugSettingActivity, "socket端口格式不正确", Toast.LENGTH_SHORT)
                        .show()
                return@setOnClickListener
            }
            // The host goes into the constructor, while baseUrl and port are assigned afterwards.
            val config = Config(host)
            config.baseUrl = url
            config.port = port.toInt()

            val json = Gson().toJson(config)
            // Overwrites any earlier saved config under the same key that reset removes and that
            // this screen reads when it opens.
            MMKV.defaultMMKV().encode("config", json)
            Toast.makeText(this@DebugSettingActivity, "保存成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        tv_reset_default.setOnClickListener {
            MMKV.defaultMMKV().removeValueForKey("config")
            Toast.makeText(this@DebugSettingActivity, "重置成功，重启生效", Toast.LENGTH_SHORT).show()
        }

        // Fill in the current addresses when a custom config has been saved
        val string = MMKV.defaultMMKV().decodeString("config")
        // With no saved config, or an empty stored string, the three fields stay blank.
        if (!string.isNullOrEmpty()) {
            et_content.setText(ApiEndpoints.baseUrl)
            et_content1.setText(ApiEndpoints.socketServer)
            et_content2.setText(ApiEndpoints.socketPort.toString())
        }
    }
}
