/*
 * Walks the express driver's screens against a StubServer, signed in by setUp as driver 1001 with
 * type 2. Helpers take an order on the server, then build OrderDetailActivity or
 * OrderFinishedDetailActivity from the order JSON the server now holds, so each screen starts from
 * server state. Tests act on the screen and then check server fields through state() and order().
 * Results between activities are handed back with receiveResult, and slider steps are checked one
 * at a time against the state the server records.
 */
package com.lantenex.jxycdriver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.MainActivity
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
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Express car (driver 1001): order list, live trip, finished detail, cancel, seat subsidy. */
@RunWith(RobolectricTestRunner::class)
class ExpressTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        // Signs in as driver 1001 with driver type 2, the express type this class covers.
        Host.signIn(server, "1001", "2")
    }

    @After
    fun tearDown() = Host.shutDown(server)

    /**
     * Reads the order's numeric state from the server, which the trip tests check after each step.
     */
    private fun state(id: String) = server.order(id).get("state").asInt

    /** Waiting order 3004 taken by this driver, its live screen open. */
    private fun liveOrder(id: String = "3004"): OrderDetailActivity {
        Host.call(server, "ec/driverOrder/responseOrder", "driverId" to "1001", "orderId" to id)
        val order = Gson().fromJson(server.order(id), Order::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("data", order)
        return Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
    }

    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        Host.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return Host.follow(from, type).get()
    }

    /**
     * Opens the finished screen straight from the server's copy of the order, without going
     * through the list.
     */
    private fun finished(id: String) = Robolectric.buildActivity(OrderFinishedDetailActivity::class.java,
            Intent().putExtra("data", Gson().fromJson(server.order(id), Order::class.java))).setup().get()

    @Test
    @Config(qualifiers = "h1280dp") // all four rows on screen
    fun orderListFromHomeOpensTheLiveOrFinishedScreenByState() {
        // Taking 3004 gives the list an order waiting for service next to the seeded finished and
        // cancelled ones.
        Host.call(server, "ec/driverOrder/responseOrder", "driverId" to "1001", "orderId" to "3004")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The list entry depends on the driver type, so the click waits until home has loaded type
        // 2.
        Host.waitUntil { home.getDriverType() == "2" }
        home.findViewById<TextView>(R.id.tv_order_list).performClick()
        val list = Host.follow(home, OrderListActivity::class.java).get()

        val rows = list.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).recyclerView
        // Only rows laid out on screen are searched, hence the tall screen qualifier. The helper
        // waits for a row with the wanted state text, then returns the first such row.
        fun row(state: String): View {
            Host.waitUntil { (0 until rows.childCount).any { rows.getChildAt(it).findViewById<TextView>(R.id.tv_state).text == state } }
            return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_state).text == state }
        }
        assertEquals("有行李", row("等待服务").findViewById<TextView>(R.id.tv_remark).text.toString())
        row("等待服务").performClick()
        // The list opens its screens for a result, so each is taken from the started-for-result
        // intent.
        val live = Host.startedForResult(list, OrderDetailActivity::class.java)
        assertEquals("等待服务", live.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("青秀山", live.findViewById<TextView>(R.id.tv_start_address).text.toString())
        row("已完成").performClick()
        val done = Host.startedForResult(list, OrderFinishedDetailActivity::class.java)
        assertTrue(Host.screenTexts(done).containsAll(listOf("已完成", "23.5元", "南宁东站", "万象城")))
        row("已取消").performClick()
        val cancelled = Host.startedForResult(list, OrderFinishedDetailActivity::class.java)
        assertTrue(Host.screenTexts(cancelled).containsAll(listOf("已取消", "取消费用0元")))
        // A cancelled order offers no seat subsidy application.
        assertTrue("申请空补" !in Host.screenTexts(cancelled))
    }

    /**
     * Delegates to the shared Host check with this screen, driver, type, the ec path prefix and a
     * count.
     */
    @Test
    fun aPageThatFailedToLoadIsAskedForAgain() =
            Host.loadMoreAfterAFailure(server, OrderListActivity::class.java, "1001", "2", "ec", 3)

    @Test
    fun liveTripStepsFollowTheServerToTheFinishedScreen() {
        val detail = liveOrder()
        val slider = detail.findViewById<TextView>(R.id.slidingButton)
        // Each pair is the label the slider must show and the state the server must hold after
        // that swipe: the four swipes move the order through states 4, 5, 6 and 7.
        for ((label, next) in listOf("出发前往预约地点" to 4, "到达预约地点" to 5, "接到该乘客" to 6, "开始行程" to 7)) {
            Host.waitUntil { slider.text.toString() == label }
            Host.swipe(slider)
            Host.waitUntil { state("3004") == next }
        }
        Host.waitUntil { slider.text.toString() == "送达该乘客" }
        assertEquals("服务中", detail.findViewById<TextView>(R.id.tv_title).text.toString())
        // the bound track is kept for the order and the track started (it was never stored)
        Host.waitUntil { MMKV.defaultMMKV().decodeString("aMapTrack")?.startsWith("2004;100086;") == true }
        // The final swipe completes the trip: the order reaches state 8, the screen closes and the
        // finished screen opens.
        Host.swipe(slider)
        Host.waitUntil { detail.isFinishing }
        assertEquals(8, state("3004"))
        val done = started(detail, OrderFinishedDetailActivity::class.java)
        assertTrue(Host.screenTexts(done).containsAll(listOf("乘客待付款", "26元", "青秀山", "南宁东站")))
    }

    @Test
    fun theDriverCancelsAndAnOrderCancelledByThePassengerClosesTheTrip() {
        val detail = liveOrder()
        Host.findText(detail, "取消订单").performClick()
        val cancel = Host.startedForResult(detail, CancelOrderActivity::class.java)
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        // Submitting with no reason picked only shows a toast, and the form stays open.
        assertEquals("请选择取消原因", Host.latestToast())
        cancel.findViewById<RadioButton>(R.id.rb2).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { cancel.isFinishing }
        // The driver's cancel moves the order to state 21 and stores the text of the chosen
        // reason.
        assertEquals(21, state("3004"))
        assertEquals("联系不上乘客", server.order("3004").get("reason").asString)
        assertEquals("订单取消成功", Host.latestToast())
        // The cancel form's result is passed back by hand, and receiving it closes the trip
        // screen.
        shadowOf(detail).receiveResult(cancel.intent, shadowOf(cancel).resultCode, null)
        assertTrue(detail.isFinishing)

        // cancelled by the passenger while the screen is open (no push): the next step's refusal closes it
        val id = server.createOrder(JsonObject().apply {
            addProperty("moduleId", "2"); addProperty("depAddress", "南宁东站"); addProperty("destAddress", "青秀万达")
            addProperty("depLat", 22.8300); addProperty("depLon", 108.4300); addProperty("money", 23.5)
        }).get("id").asString
        // A second order is taken and opened the same way.
        val second = liveOrder(id)
        // With no socket running, the cancel is never pushed, so the screen learns of it only when
        // its next step is refused.
        Host.call(server, "passenger/cancelOrder", "orderId" to id)
        val slider = second.findViewById<TextView>(R.id.slidingButton)
        Host.waitUntil { slider.text.toString() == "出发前往预约地点" }
        Host.swipe(slider)
        Host.waitUntil { second.isFinishing }
        assertEquals("订单已取消", Host.latestToast())
    }

    @Test
    fun aPushedPassengerCancelEndsTheOpenTrip() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A socket is connected first, because this cancel reaches the open trip only as a push.
        Host.runSocketClient()
        Host.waitUntil(15000) { "1001" in server.onlineDriverIds() }
        val detail = liveOrder()
        Host.call(server, "passenger/cancelOrder", "orderId" to "3004")
        Host.waitUntil { detail.isFinishing }
        val done = started(detail, OrderFinishedDetailActivity::class.java)
        assertTrue(Host.screenTexts(done).contains("已取消"))
    }

    @Test
    fun aFinishedTripAppliesForTheSeatSubsidy() {
        // Order 3001 is a seeded finished trip that can still apply for a subsidy.
        val done = finished("3001")
        Host.findText(done, "申请空补").performClick()
        val apply = Host.follow(done, ApplySubsidyActivity::class.java).get()
        Host.waitUntil { Host.screenTexts(apply).contains("立即申请") }
        // The apply screen lists seats taken and seats empty for the trip.
        assertTrue(Host.screenTexts(apply).containsAll(listOf("已坐人数    1", "空  位  数    3")))
        Host.findText(apply, "立即申请").performClick()
        Host.waitUntil { apply.isFinishing }
        Host.follow(apply, ApplySubsidySuccessActivity::class.java)
        // After applying, the server reports auditState 2 for parent order 2001.
        assertEquals(2, Host.call(server, "driverOrder/getSeatSubsidies", "parentOrderId" to "2001").getAsJsonObject("data").get("auditState").asInt)
    }

    @Test
    fun theSeatSubsidyIsWorkedOutFromTheTripsFare() {
        // a passenger's ¥40 trip, taken and driven to its end: 1 of 4 seats taken, an empty seat at half the fare
        val id = server.createOrder(JsonObject().apply {
            addProperty("moduleId", "2"); addProperty("depAddress", "南宁东站"); addProperty("destAddress", "吴圩机场"); addProperty("money", 40)
        }).get("id").asString
        // Taken, then moved through every step by direct server calls, so no trip screen is
        // involved.
        Host.call(server, "ec/driverOrder/responseOrder", "driverId" to "1001", "orderId" to id)
        for (step in listOf("toDepAddress", "arriveDepAddress", "confirmOnCar", "beganToTravel", "completeTheTravel"))
            Host.call(server, "ec/driverOrder/$step", "orderId" to id)
        val done = finished(id)
        Host.findText(done, "申请空补").performClick()
        val apply = Host.follow(done, ApplySubsidyActivity::class.java).get()
        Host.waitUntil { Host.screenTexts(apply).contains("立即申请") }
        // A ¥40 fare gives ¥20 per empty seat, and 3 empty seats × ¥20 makes the ¥60 total.
        assertTrue(Host.screenTexts(apply).containsAll(listOf("空  位  数    3", "单空补贴    ¥20", "补贴总额    ¥60")))
    }
}
