/*
 * Robolectric tests of app-wide failure handling against a StubServer. They cover an expired
 * session reported by several requests at once, and an uncaught exception and a failed request
 * that both end up in the day's log file. They also cover cancelling the loading dialog while a
 * request hangs. setUp points the app at a running server, and single tests replace that address
 * or stop the server to force the failure they need.
 */
package com.lantenex.jxycdriver

import android.os.Environment
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.lantenex.jxycdriver.application.MApplication
import com.google.gson.Gson
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Config
import com.lantenex.jxycdriver.endpoints.ResponseSubscriber
import com.lantenex.jxycdriver.ui.express_car.OrderListActivity
import com.lantenex.jxycdriver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.format
import okhttp3.MediaType
import okhttp3.RequestBody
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SessionAndErrorLogTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun expiredSessionShowsOneReloginDialogThatClearsAndClosesAll() {
        MMKV.defaultMMKV().encode("userId", "1001")
        // Two open screens, so the test can check that confirming the relogin dialog finishes
        // every open screen, not only the one whose request failed.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, android.content.Intent().putExtra("type", 1)).setup().get()
        val other = Robolectric.buildActivity(LoginActivity::class.java, android.content.Intent().putExtra("type", 1)).setup().get()
        var successes = 0
        repeat(3) {
            // Three requests, each answered with code 701 and the message given in the query, so
            // the dialog must appear only once despite several expiries.
            ApiEndpoints.apiService.post("test/expire?code=701&msg=账号在其他设备登录", RequestBody.create(MediaType.parse("application/json"), "{}"))
                    .applySchedulers().subscribe(object : ResponseSubscriber<Any>(screen) {
                        override fun onSuccess(data: Any?, message: String?) {
                            successes++
                        }
                    })
        }
        // The relogin dialog is a fragment tagged lod in the first screen.
        Host.waitUntil { screen.supportFragmentManager.findFragmentByTag("lod") != null }
        Thread.sleep(500) // the other two replies arrive
        // One idle pass delivers whatever the late replies posted before the fragments are
        // counted.
        Host.waitUntil { true }
        assertEquals(1, screen.supportFragmentManager.fragments.count { it.tag == "lod" })
        // An expired-session reply never reaches onSuccess.
        assertEquals(0, successes)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog shows the msg carried by the reply.
        assertEquals("账号在其他设备登录", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming finishes both screens, removes the stored userId, opens LoginActivity and
        // clears isLoginDialogShowing, so a later expiry can show the dialog again.
        Host.waitUntil { screen.isFinishing && other.isFinishing }
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(!MApplication.instance.isLoginDialogShowing)
    }

    @Test
    fun aCrashIsWrittenToTheDaysLogBeforeTheProcessEnds() {
        // Calls the installed default handler directly with an exception of the test's own.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("崩溃了"))
        // nothing more runs: the previous handler ends the process here
        val app = RuntimeEnvironment.getApplication()
        // The day's log sits under external storage, in the package's Log folder, named log- plus
        // today's date in yyyy-MM-dd form.
        val log = File(Environment.getExternalStorageDirectory(), app.packageName + "/Log/log-" + System.currentTimeMillis().format("yyyy-MM-dd") + ".log")
        assertTrue(log.exists() && log.readText().contains("IllegalStateException: 崩溃了"))
    }

    @Test
    fun cancellingTheLoadingDialogClosesTheScreen() {
        MMKV.defaultMMKV().encode("userId", "1001")
        // Port 0 lets the system pick a free port; the backlog accepts the connection, but nothing
        // ever reads or replies, so the request stays pending.
        val slow = ServerSocket(0, 5, InetAddress.getLoopbackAddress()) // takes the request, never answers
        // Only baseUrl is set on this Config, pointing the API at that socket.
        MMKV.defaultMMKV().encode("config", Gson().toJson(Config("127.0.0.1").apply { baseUrl = "http://127.0.0.1:${slow.localPort}/" }))
        ApiEndpoints.init()
        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        // The latest dialog is the loading dialog shown while the first list request waits.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        loading.cancel() // the driver presses back while the list loads
        Host.waitUntil { list.isFinishing }
        // Closed last, once the screen is finishing.
        slow.close()
    }

    @Test
    fun failedRequestIsWrittenToTheDaysLog() {
        // With the server stopped before login, the connection is refused and a ConnectException
        // results.
        server.stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13800000002")
        login.findViewById<EditText>(R.id.et_pwd).setText("123456")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        // The user-facing toast comes first, and the log line is then polled for with its own
        // wait.
        Host.waitUntil { Host.latestToast() == "网络异常，请检查您的网络状态！" }
        val log = File(Environment.getExternalStorageDirectory(), login.packageName + "/Log/log-" + System.currentTimeMillis().format("yyyy-MM-dd") + ".log")
        Host.waitUntil { log.exists() && log.readText().contains("ConnectException") }
    }
}
