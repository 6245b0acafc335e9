/*
 * Drives the hidden developer settings reached from the login logo. After 16 logo taps the test
 * follows into DebugSettingActivity and presses save with the fields filled one at a time. It
 * expects the empty API url, socket host and socket port to be reported in that order, each by its
 * own toast. Once all three hold the server's values, ApiEndpoints.init must read back that url
 * and socket port, and a freshly built screen must show the saved url. Reset must then leave no
 * MMKV "config" entry.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.EditText
import android.widget.TextView
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugSettingTest {

    @Test
    fun fifteenQuickLogoTapsOpenTheScreenWhoseAddressTheNextStartUses() {
        val server = Host.startServer()
        // The finally block stops the server even when an assertion fails. This test never calls
        // Host.pointAppAt: it types the server's address into the screen instead.
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            repeat(16) { login.findViewById<android.view.View>(R.id.ivLogo).performClick() }
            val setting = Host.follow(login, DebugSettingActivity::class.java).get()

            val url = setting.findViewById<EditText>(R.id.et_content)
            val host = setting.findViewById<EditText>(R.id.et_content1)
            val port = setting.findViewById<EditText>(R.id.et_content2)
            val save = setting.findViewById<TextView>(R.id.tv_save)
            save.performClick()
            assertEquals("接口地址不能为空", Host.latestToast())
            url.setText(server.baseUrl())
            save.performClick()
            assertEquals("socket地址不能为空", Host.latestToast())
            host.setText("127.0.0.1")
            save.performClick()
            assertEquals("socket端口不能为空", Host.latestToast())
            port.setText(server.socketPort().toString())
            save.performClick()
            assertEquals("保存成功，重启生效", Host.latestToast())

            ApiEndpoints.init() // what the next start does
            assertEquals(server.baseUrl(), ApiEndpoints.baseUrl)
            assertEquals(server.socketPort(), ApiEndpoints.socketPort)
            val again = Robolectric.buildActivity(DebugSettingActivity::class.java).setup().get()
            assertEquals(server.baseUrl(), again.findViewById<EditText>(R.id.et_content).text.toString())

            again.findViewById<TextView>(R.id.tv_reset_default).performClick()
            assertEquals("重置成功，重启生效", Host.latestToast())
            assertNull(MMKV.defaultMMKV().decodeString("config"))
        } finally {
            server.stop()
        }
    }
}
