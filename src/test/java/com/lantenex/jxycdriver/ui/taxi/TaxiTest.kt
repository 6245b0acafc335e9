/*
 * Exercises the taxi driver screens for driver 1004, signed in with type "3", against a stub
 * server that is started before and shut down after every test. Several tests first move an order
 * forward by calling the driver endpoints on the server directly, then build the detail screen
 * from the order the server now stores, so the screen opens partway through the trip. Others go
 * through home, the order list or a pushed-order dialog and follow the activities they start.
 * After every UI action the order's state, driver and fees are read back from the server, and
 * results that Robolectric does not deliver are handed back by hand.
 */
package com.lantenex.jxycdriver.ui.taxi

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.models.PushOrder
import com.lantenex.jxycdriver.ui.MainActivity
import com.lantenex.jxycdriver.ui.taxi.dialog.NewTCOrderDialog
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

/** Taxi (driver 1004): order list, live trip, cancel with its fee, passenger cancel pushed to the open trip. */
@RunWith(RobolectricTestRunner::class)
class TaxiTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.signIn(server, "1004", "3")
    }

    @After
    fun tearDown() = Host.shutDown(server)

    /**
     * Reads the stored state straight from the server; a missing "state" field makes asInt throw.
     */
    private fun state(id: String) = server.order(id).get("state").asInt

    private fun detailOf(id: String): TCOrderDetailActivity {
        // The order comes from the server's current record, so changes made by earlier direct
        // endpoint calls are already in the extra the detail screen receives.
        val order = Gson().fromJson(server.order(id), Order::class.java)
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), TCOrderDetailActivity::class.java).putExtra("data", order)
        return Robolectric.buildActivity(TCOrderDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun homeAndOrderListOpenTheLiveOrFinishedScreenByState() {
        // Accepting 3023 up front gives home a current-order row to open.
        Host.call(server, "tc/driverOrder/responseOrder", "driverId" to "1004", "orderId" to "3023")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<TextView>(R.id.tv_order_list).performClick()
        val list = Host.follow(home, TCOrderListActivity::class.java).get()
        // This is the current-order list on home, not the list screen opened above.
        val current = home.findViewById<RecyclerView>(R.id.rv_order)
        Host.waitUntil { current.childCount > 0 }
        current.getChildAt(0).performClick()
        Host.startedForResult(home, TCOrderDetailActivity::class.java)

        val rows = list.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).recyclerView
        // Waits until a shown row carries the state text, then returns the first such row; rows
        // scrolled out of view are never found.
        fun row(state: String): View {
            Host.waitUntil { (0 until rows.childCount).any { rows.getChildAt(it).findViewById<TextView>(R.id.tv_state).text == state } }
            return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_state).text == state }
        }
        assertEquals("万象城", row("等待服务").findViewById<TextView>(R.id.tv_start_address).text.toString())
        row("等待服务").performClick()
        Host.startedForResult(list, TCOrderDetailActivity::class.java)
        row("已完成").performClick()
        val finished = Host.startedForResult(list, TCOrderFinishedDetailActivity::class.java)
        // The finished screen loads its details asynchronously, so the texts are waited for rather
        // than asserted at once.
        Host.waitUntil { Host.screenTexts(finished).containsAll(listOf("已完成", "32元", "朝阳广场", "南宁东站")) }
    }

    @Test
    fun aPageThatFailedToLoadIsAskedForAgain() =
            Host.loadMoreAfterAFailure(server, TCOrderListActivity::class.java, "1004", "3", "tc", 2)

    @Test
    fun aGrabbedOrderTakesThePlaceOfTheOpenTrip() {
        Host.call(server, "tc/driverOrder/responseOrder", "driverId" to "1004", "orderId" to "3023")
        val open = detailOf("3023")
        // A new taxi order is created on the server so the pushed dialog refers to a real order id
        // and riding time.
        val id = server.createOrder(JsonObject().apply { addProperty("moduleId", "3"); addProperty("depAddress", "南宁东站") }).get("id").asString
        // The push payload is assembled as JSON and converted with Gson, copying orderTime from
        // the new order's ridingTime.
        val push = Gson().fromJson(JsonObject().apply {
            addProperty("orderId", id); addProperty("orderTime", server.order(id).get("ridingTime").asString); addProperty("depAddress", "南宁东站")
        }, PushOrder::class.java)
        val dialog = Robolectric.buildActivity(NewTCOrderDialog::class.java,
                android.content.Intent(RuntimeEnvironment.getApplication(), NewTCOrderDialog::class.java).putExtra("data", push)).setup().get()
        dialog.findViewById<TextView>(R.id.tv_action).performClick()
        val next = Host.startedForResult(dialog, TCOrderDetailActivity::class.java)
        // Taking the new order finishes both the detail screen of the open trip 3023 and the
        // dialog, and the new detail carries the grabbed order.
        assertTrue(open.isFinishing)
        assertEquals(id, (next.intent.getSerializableExtra("data") as Order).id)
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun pushedOrderIsGrabbedAndDrivenToTheEnd() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runSocketClient()
        // Waits up to 15000 ms until the socket client has registered the driver with the server,
        // since pushes go only to online drivers.
        Host.waitUntil(15000) { "1004" in server.onlineDriverIds() }
        val work = home.findViewById<TextView>(R.id.tv_work_state)
        Host.waitUntil { home.getDriverType() == "3" }
        work.performClick()
        // Going to work is confirmed by the button switching its label.
        Host.waitUntil { work.text.toString() == "下班" }

        val id = server.createOrder(JsonObject().apply {
            addProperty("moduleId", "3"); addProperty("depAddress", "南宁东站"); addProperty("destAddress", "青秀万达")
            addProperty("depLat", 22.8300); addProperty("depLon", 108.4300)
            addProperty("destLat", 22.8100); addProperty("destLon", 108.3900); addProperty("money", 23.5)
        }).get("id").asString
        var pushed: android.content.Intent? = null
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The pushed dialog's start is looked for on the application's shadow rather than home's,
        // for up to 10000 ms.
        Host.waitUntil(10000) { app.nextStartedActivity?.takeIf { it.component?.className == NewTCOrderDialog::class.java.name }?.also { pushed = it } != null }
        val dialog = Robolectric.buildActivity(NewTCOrderDialog::class.java, pushed).setup().get()
        assertTrue(Host.screenTexts(dialog).containsAll(listOf("南宁东站", "青秀万达")))
        dialog.findViewById<TextView>(R.id.tv_action).performClick()

        val detail = Host.startedForResult(dialog, TCOrderDetailActivity::class.java)
        // Grabbing assigns the order to 1004 on the server before the detail screen is driven.
        assertEquals("1004", server.order(id).get("driverId").asString)
        val slider = detail.findViewById<TextView>(R.id.slidingButton)
        // Worked steps: each label's swipe moves the order one state, from 3 up to 7; the final
        // swipe after the loop sets 8.
        for ((label, next) in listOf("出发前往预约地点" to 4, "到达预约地点" to 5, "接到该乘客" to 6, "开始行程" to 7)) {
            Host.waitUntil { slider.text.toString() == label }
            Host.swipe(slider)
            Host.waitUntil { state(id) == next }
        }
        Host.waitUntil { slider.text.toString() == "送达该乘客" }
        assertEquals("服务中", detail.findViewById<TextView>(R.id.tv_title).text.toString())
        Host.swipe(slider)
        // Delivering the passenger opens the finished screen, which shows the order as awaiting
        // payment.
        val finished = Host.startedForResult(detail, TCOrderFinishedDetailActivity::class.java)
        Host.waitUntil { state(id) == 8 }
        Host.waitUntil { Host.screenTexts(finished).contains("乘客待付款") }
    }

    @Test
    fun driverCancelShowsItsFeeAndPassengerCancelReachesTheOpenTrip() {
        Host.call(server, "tc/driverOrder/responseOrder", "driverId" to "1004", "orderId" to "3023")
        // toDepAddress puts the order in the departed state, the case in which cancelling costs a
        // fee.
        Host.call(server, "tc/driverOrder/toDepAddress", "orderId" to "3023")
        val detail = detailOf("3023")
        detail.findViewById<TextView>(R.id.tv_right).performClick()
        // The fee in the confirmation, 2.8, is the same amount the server stores as cancelMoney.
        assertEquals("取消订单将扣除2.8元，确定取消吗？", Host.confirmLatestDialog())
        val cancel = Host.startedForResult(detail, TCCancelOrderActivity::class.java)
        cancel.findViewById<RadioButton>(R.id.rb1).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { cancel.isFinishing }
        assertEquals(21, state("3023"))
        assertEquals(2.8, server.order("3023").get("cancelMoney").asDouble, 1e-9)
        // The cancel screen's result is delivered by hand, after which the detail finishes at
        // once.
        shadowOf(detail).receiveResult(cancel.intent, Activity.RESULT_OK, null)
        assertTrue(detail.isFinishing)

        // the passenger of a new order cancels while its trip is open
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.runSocketClient()
        Host.waitUntil(15000) { "1004" in server.onlineDriverIds() }
        val id = server.createOrder(JsonObject().apply {
            addProperty("moduleId", "3"); addProperty("depAddress", "青秀山"); addProperty("depLat", 22.787); addProperty("depLon", 108.389)
        }).get("id").asString
        // The driver accepts the new order directly on the server, so the detail opens on an open
        // trip.
        Host.call(server, "tc/driverOrder/responseOrder", "driverId" to "1004", "orderId" to id)
        val trip = detailOf(id)
        Host.call(server, "passenger/cancelOrder", "orderId" to id)
        // The passenger's cancel arrives by socket and the trip shows a dialog; confirming it ends
        // the trip screen.
        assertEquals("乘客已取消订单！行程已结束!", Host.confirmLatestDialog())
        Host.waitUntil { trip.isFinishing }
    }
}
