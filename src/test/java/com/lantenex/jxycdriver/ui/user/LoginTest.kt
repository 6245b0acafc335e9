/*
 * Tests LoginActivity in Robolectric against a StubServer that each test starts, points the app at
 * and stops. A good phone and password must finish the screen and store the driver's id under the
 * MMKV key "userId", also when the login screen is reached from the face check. Bad input must
 * toast its string resource and store nothing, and a wrong password shows the server's message.
 * The country-code picker must hand back the searched code, and the protocol link must open a
 * WebViewActivity on the server's page.
 */
package com.lantenex.jxycdriver.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StubServer
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * This works on whatever screen login holds, which the face-check test replaces, and it
     * overwrites both fields on each call.
     */
    private fun submit(phone: String, pwd: String) {
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_pwd).setText(pwd)
        login.findViewById<TextView>(R.id.tv_login).performClick()
    }

    @Test
    fun rightPhoneAndPasswordLogInAndStoreTheDriver() {
        submit("13800000002", "123456")
        Host.waitUntil { login.isFinishing }
        // The server's account for 13800000002 with 123456 is expected to be driver 1001.
        assertEquals("1001", MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun passwordLoginFromTheFaceCheckStoresTheNewDriver() {
        MMKV.defaultMMKV().encode("userId", "1003") // the last driver, kept for the face check
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        // The permissions are granted so that the face screen takes its normal path and offers its
        // password link.
        val face = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()
        Host.findText(face, "密码登录").performClick()
        login = Host.follow(face, LoginActivity::class.java).get()
        submit("13800000002", "123456")
        Host.waitUntil { login.isFinishing }
        assertEquals("1001", MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun eachBadInputToastsItsStringAndSendsNothing() {
        // Each case nests pairs as (phone to password) to message resource. For example, "1380000"
        // with "123456" must give error_phone_format, since it has seven digits against the eleven
        // of the valid number.
        val cases = listOf("" to "123456" to R.string.error_phone_empty,
                "1380000" to "123456" to R.string.error_phone_format,
                "13800000002" to "" to R.string.error_pwd_empty,
                "13800000002" to "123" to R.string.error_pwd_format)
        for ((input, message) in cases) {
            submit(input.first, input.second)
            // The toast is read straight after the tap with no wait, so each message must be shown
            // synchronously by the tap itself.
            assertEquals(login.getString(message), Host.latestToast())
        }
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        submit("13800000002", "654321")
        Host.waitUntil { Host.latestToast() == "密码错误" }
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun countryCodePickerReturnsItsCodeAfterASearch() {
        login.findViewById<TextView>(R.id.tv_prefix).performClick()
        val picker = Host.follow(login, SelectCountryCodeActivity::class.java).get()
        Host.waitUntil { Host.screenTexts(picker).contains("埃及 +20") }
        Thread.sleep(400) // the search box's first (empty) text passes its 300 ms debounce
        Host.waitUntil { true }
        picker.findViewById<EditText>(R.id.et_content).setText("香港")
        Host.waitUntil { !Host.screenTexts(picker).contains("中国 +86") }
        // the default-country header row still answers a tap after the search
        Host.findText(picker, "中国香港 +852").performClick()
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        assertEquals("852", result.getStringExtra("code"))
        // Robolectric delivers no result between activities by itself, so the picker's result is
        // passed to login along with the intent login started the picker with.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        assertEquals("+852", login.findViewById<TextView>(R.id.tv_prefix).text.toString())
    }

    @Test
    fun protocolKeyFromAppSettingsOpensThePage() {
        // getNextStartedActivity removes what it returns, so this drains any earlier starts and
        // waits out any dialog before the protocol tap.
        Host.waitUntil { shadowOf(login).nextStartedActivity == null && !loginDialogShowing() }
        login.findViewById<TextView>(R.id.tv_protocol).performClick()
        var page: Intent? = null
        // also keeps the intent, since a second call would find it already removed.
        Host.waitUntil { shadowOf(login).nextStartedActivity?.also { page = it } != null }
        assertEquals(WebViewActivity::class.java.name, page!!.component?.className)
        assertEquals(server.baseUrl() + "h5/driverProtocol.html", page!!.getStringExtra("url"))
    }

    private fun loginDialogShowing() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true
}
