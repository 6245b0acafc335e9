/*
 * Covers the socket client that ServiceController runs as CoreService and CoreWebService, and the
 * order dialogs pushed over it. Each test points the app at a fresh StubServer with the device at
 * a fixed position, stores a userId in MMKV, builds MainActivity and starts the client through
 * Host.runSocketClient. It then watches the server's view of the link: onlineDriverIds,
 * openSockets and lastPosition. Push tests create an order on the server and catch the dialog
 * activity it starts on the application. tearDown stops the core service before the server, so the
 * client is down before its server goes away.
 */
package com.lantenex.jxycdriver.ui

import android.content.Intent
import android.widget.TextView
import cn.velviren.netty.ConnectionState
import cn.velviren.netty.CoreService
import cn.velviren.netty.CoreWebService
import cn.velviren.netty.ServiceController
import cn.velviren.netty.StateListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.express_car.OrderDetailActivity
import com.lantenex.jxycdriver.ui.special_car.dialog.SPNewOrderDialog
import com.lantenex.jxycdriver.ui.user.dialogs.NewOrderDialog
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.atomic.AtomicInteger

/** The socket client and pushed orders, behind the face check (the licence stand-in refuses it). */
@RunWith(RobolectricTestRunner::class)
class SocketAndPushTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
        // The heartbeat carries this position, which the first test reads back from lastPosition.
        Host.placeDeviceAt(22.8170, 108.3665)
    }

    @After
    fun tearDown() {
        // ServiceController is reached through getInstance for every test, so its service is
        // stopped here or it would keep running into the next test.
        ServiceController.getInstance().stopCoreService()
        server.stop()
    }

    /** Home for the driver, socket connected and heartbeats sent. */
    private fun online(driverId: String): MainActivity {
        MMKV.defaultMMKV().encode("userId", driverId)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runSocketClient()
        Host.waitUntil(15000) { driverId in server.onlineDriverIds() }
        return home
    }

    @Test
    fun connectsFromTheSettingSendsHeartbeatsWithThePositionAndReconnectsAfterADrop() {
        online("1001")
        assertEquals(22.8170, server.lastPosition("1001").get("lat").asDouble, 1e-6)
        assertEquals(108.3665, server.lastPosition("1001").get("lon").asDouble, 1e-6)
        // Waiting for the driver to leave the online set first means the later check sees a new
        // connection, not the old one still being counted.
        server.dropSockets()
        Host.waitUntil { "1001" !in server.onlineDriverIds() }
        Host.waitUntil(20000) { "1001" in server.onlineDriverIds() }
    }

    /**
     * A trip screen's position report as the link comes up, a second start command while connected, and reports
     * while the link is down: each time one socket stays open, and a drop is followed by one reconnect only.
     */
    @Test
    fun reportsAsTheLinkComesUpOrIsDownAndASecondStartKeepOneSocket() {
        // The listener may be called from the client's own threads, hence the atomic counters.
        val connected = AtomicInteger()
        val waiting = AtomicInteger()
        val counter = StateListener {
            if (it == ConnectionState.CONNECTED) connected.incrementAndGet()
            if (it == ConnectionState.WAITING) waiting.incrementAndGet()
        }
        // The data field is itself a JSON-encoded string, so the report is built as one JSON
        // object holding a quoted position.
        val report = JsonObject().apply { addProperty("code", "23"); addProperty("data", "{\"lat\":22.817,\"lon\":108.3665}") }.toString()
        ServiceController.getInstance().addStateListener(counter)
        try {
            MMKV.defaultMMKV().encode("userId", "1001")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val core = Host.runSocketClient()
            // Dispatched before the link is up. Exactly one CONNECTED afterwards shows the report
            // did not open a second connection.
            ServiceController.getInstance().dispatchMessage(report)
            Host.waitUntil(15000) { "1001" in server.onlineDriverIds() }
            assertEquals(1, connected.get())

            // A second start while connected cycles the link once (CONNECTED becomes 2). After the
            // short pause, the server must still count a single socket.
            core.startCommand(0, 2)
            Host.waitUntil { connected.get() == 2 }
            Thread.sleep(500)
            Host.waitUntil { server.openSockets() == 1 }

            // Snapshot of the WAITING count, so the wait below reacts only to the state this drop
            // causes.
            val armed = waiting.get()
            server.dropSockets()
            Host.waitUntil { waiting.get() > armed }
            // Three reports while the link is down must not each start a connect: CONNECTED has to
            // reach exactly 3, one more than before the drop.
            repeat(3) { ServiceController.getInstance().dispatchMessage(report) }
            Host.waitUntil(20000) { connected.get() == 3 }
            Thread.sleep(4000) // past the reconnect delay, where any other timer would fire
            assertEquals(3, connected.get())
            assertEquals(1, server.openSockets())
        } finally {
            // Removed in finally so a failed assertion does not leave the counter attached to the
            // shared controller.
            ServiceController.getInstance().removeStateListener(counter)
        }
    }

    /** A restart stops the running service before the job starts it again, and the stopped one stays down. */
    @Test
    fun restartStopsTheRunningServiceWhichThenOpensNoSocket() {
        MMKV.defaultMMKV().encode("userId", "1001")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val core = Host.runSocketClient()
        Host.waitUntil { server.openSockets() == 1 }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Both restarts must stop their running service before the job starts it again.
        ServiceController.getInstance().restartCoreService()
        ServiceController.getInstance().restartCoreWebService()
        // Drains the stopped-service queue until it returns null and collects the class names, so
        // the order the two were stopped in does not matter.
        val stopped = generateSequence { app.nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(stopped.containsAll(listOf(CoreService::class.java.name, CoreWebService::class.java.name)))
        // Destroys the old service instance. No socket may be opened again once the reconnect
        // delay has passed.
        core.destroy()
        Host.waitUntil { server.openSockets() == 0 }
        Thread.sleep(4000) // past the reconnect delay
        assertEquals(0, server.openSockets())
    }

    /**
     * Creates a waiting order on the server. The module id picks which drivers are pushed it:
     * module 2 brings the express dialog, module 4 the special car one.
     */
    private fun passengerOrder(module: String) = server.createOrder(JsonObject().apply {
        addProperty("moduleId", module)
        addProperty("depAddress", "南宁东站")
        addProperty("destAddress", "青秀万达")
        addProperty("depLat", 22.8300); addProperty("depLon", 108.4300)
        addProperty("destLat", 22.8100); addProperty("destLon", 108.3900)
        addProperty("money", 23.5)
    })

    private fun <T : android.app.Activity> pushedDialog(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: android.content.Intent? = null
        // Skips started activities of other types and keeps the matching intent from inside the
        // lambda, waiting up to 10 s for the push to arrive.
        Host.waitUntil(10000) { app.nextStartedActivity?.takeIf { it.component?.className == type.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun pushedExpressOrderIsGrabbedFirstComeFirstServed() {
        Host.workOn(online("1001"))
        val order = passengerOrder("2")
        val dialog = pushedDialog(NewOrderDialog::class.java)
        // The fare 23.5 is shown with a unit suffix, which is why that exact text is expected.
        assertTrue(Host.screenTexts(dialog).containsAll(listOf("南宁东站", "青秀万达", "23.5元")))
        dialog.findViewById<TextView>(R.id.tv_action).performClick()
        Host.waitUntil { shadowOf(dialog).nextStartedActivityForResult?.intent?.component?.className == OrderDetailActivity::class.java.name }
        // The first grab assigns the order to driver 1001 on the server before the detail screen
        // opens.
        assertEquals("1001", server.order(order.get("id").asString).get("driverId").asString)

        // Changing the stored userId and building a second dialog from the same intent makes the
        // second grab come from another driver. That grab is refused, the dialog closes and a
        // toast is shown.
        MMKV.defaultMMKV().encode("userId", "1005") // another express driver, a moment later
        val second = Robolectric.buildActivity(NewOrderDialog::class.java, dialog.intent).setup().get()
        second.findViewById<TextView>(R.id.tv_action).performClick()
        Host.waitUntil { second.isFinishing }
        assertTrue(Host.latestToast()!!.contains("已接单"))
    }

    @Test
    fun anExpressOrderGrabbedDuringATripOpensItsDetailInPlaceOfTheOpenOne() {
        Host.workOn(online("1001"))
        // Driver 1001 holds order 3004 with its trip screen open before the new order is pushed.
        Host.call(server, "ec/driverOrder/responseOrder", "driverId" to "1001", "orderId" to "3004")
        val trip = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                OrderDetailActivity::class.java).putExtra("data", Gson().fromJson(server.order("3004"), Order::class.java))).setup().get()
        passengerOrder("2")
        val dialog = pushedDialog(NewOrderDialog::class.java)
        dialog.findViewById<TextView>(R.id.tv_action).performClick()
        Host.waitUntil { dialog.isFinishing }
        // Grabbing finishes the open trip screen, and the detail for the new order is started in
        // its place.
        assertTrue(trip.isFinishing)
        assertEquals(OrderDetailActivity::class.java.name, shadowOf(dialog).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun pushedSpecialCarOrderIsShownAndIgnoredOneClosesAfterItsCountdown() {
        Host.workOn(online("1002"))
        passengerOrder("4")
        val dialog = pushedDialog(SPNewOrderDialog::class.java)
        assertTrue(Host.screenTexts(dialog).contains("南宁东站"))
        // Advancing the main looper by 31 s runs the dialog's countdown to its end without any
        // tap.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(dialog.isFinishing)
    }
}
