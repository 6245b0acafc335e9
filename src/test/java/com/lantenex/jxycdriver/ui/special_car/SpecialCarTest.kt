/*
 * Walks the special car driver's screens against a StubServer, signed in by setUp as driver 1002
 * with type 4. detailOf builds SPOrderDetailActivity from the server's current order JSON. The
 * grab test builds SPNewOrderDialog from a PushOrder made the way a push carries it. Tests drive
 * the slider or the cancel form and then check the server's order state, and results between
 * screens are handed back with receiveResult.
 */
package com.lantenex.jxycdriver.ui.special_car

import android.app.Activity
import android.content.Intent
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
import com.lantenex.jxycdriver.ui.special_car.dialog.SPNewOrderDialog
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

/** Special car (driver 1002): order list, live trip, finished detail, cancel, new-order grab, location picker. */
@RunWith(RobolectricTestRunner::class)
class SpecialCarTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        // Signs in as driver 1002 with driver type 4, the special car type.
        Host.signIn(server, "1002", "4")
    }

    @After
    fun tearDown() = Host.shutDown(server)

    private fun state(id: String) = server.order(id).get("state").asInt

    /**
     * Builds the detail screen from the order as the server holds it now. Unlike the express
     * helper, it does not take the order first.
     */
    private fun detailOf(id: String): SPOrderDetailActivity {
        val order = Gson().fromJson(server.order(id), Order::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), SPOrderDetailActivity::class.java).putExtra("data", order)
        return Robolectric.buildActivity(SPOrderDetailActivity::class.java, intent).setup().get()
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tv_title).text.toString()

    @Test
    fun orderListOpensTheLiveOrFinishedScreenByState() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val current = home.findViewById<RecyclerView>(R.id.rv_order)
        // The home list of current orders fills after loading, and its first row opens a live
        // detail screen.
        Host.waitUntil { current.childCount > 0 }
        current.getChildAt(0).performClick()
        Host.startedForResult(home, SPOrderDetailActivity::class.java)
        home.findViewById<TextView>(R.id.tv_order_list).performClick()
        val list = Host.follow(home, SPOrderListActivity::class.java).get()
        val rows = list.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).recyclerView
        // Waits for a laid-out row with the wanted state text and returns the first one.
        fun row(state: String): View {
            Host.waitUntil { (0 until rows.childCount).any { rows.getChildAt(it).findViewById<TextView>(R.id.tv_state).text == state } }
            return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_state).text == state }
        }
        assertEquals("专车预约", row("等待服务").findViewById<TextView>(R.id.tv_type).text.toString())
        row("等待服务").performClick()
        val live = Host.startedForResult(list, SPOrderDetailActivity::class.java)
        // The slider label is set once the order has loaded, so the title is checked only after it
        // appears.
        Host.waitUntil { live.findViewById<TextView>(R.id.slidingButton).text.toString() == "出发前往预约地点" }
        assertEquals("等待服务", title(live))

        row("已完成").performClick()
        val finished = Host.startedForResult(list, SPOrderFinishedDetailActivity::class.java)
        Host.waitUntil { Host.screenTexts(finished).containsAll(listOf("已完成", "120元", "吴圩机场", "万象城")) }
    }

    @Test
    fun aPageThatFailedToLoadIsAskedForAgain() =
            Host.loadMoreAfterAFailure(server, SPOrderListActivity::class.java, "1002", "4", "sp", 2)

    @Test
    fun grabbedOrderIsDrivenToTheEndWithTheServerFollowing() {
        // Order time is copied from the server's ridingTime for 3013, so the pushed order matches
        // the stored one.
        val push = Gson().fromJson(JsonObject().apply {
            addProperty("orderId", "3013"); addProperty("parentOrderId", "2013"); addProperty("orderType", "实时")
            addProperty("orderTime", server.order("3013").get("ridingTime").asString)
            addProperty("depAddress", "南宁东站"); addProperty("destAddress", "青秀山"); addProperty("money", 45.0)
            addProperty("depLat", 22.8131); addProperty("depLon", 108.4203); addProperty("destLat", 22.787); addProperty("destLon", 108.389)
        }, PushOrder::class.java)
        val open = detailOf("3012") // a trip already open: the grab closes it for the new one
        val dialog = Robolectric.buildActivity(SPNewOrderDialog::class.java,
                Intent(RuntimeEnvironment.getApplication(), SPNewOrderDialog::class.java).putExtra("data", push)).setup().get()
        dialog.findViewById<TextView>(R.id.tv_action).performClick()
        // Grabbing opens the new order's detail for a result, and the server assigns 3013 to
        // driver 1002.
        val detail = Host.startedForResult(dialog, SPOrderDetailActivity::class.java)
        assertEquals("1002", server.order("3013").get("driverId").asString)
        assertTrue(open.isFinishing)

        val slider = detail.findViewById<TextView>(R.id.slidingButton)
        // As in the express trip, each swipe must leave the server at the paired state, from 4 up
        // to 7.
        for ((label, next) in listOf("出发前往预约地点" to 4, "到达预约地点" to 5, "接到该乘客" to 6, "开始行程" to 7)) {
            Host.waitUntil { slider.text.toString() == label }
            Host.swipe(slider)
            Host.waitUntil { state("3013") == next }
            if (next == 5) Host.waitUntil { title(detail) == "等候乘客" } // arriving is state 5 here too (slip mended)
        }
        Host.waitUntil { slider.text.toString() == "送达该乘客" }
        assertEquals("服务中", title(detail))
        // The kept track begins with the parent order id 2013 once the trip has started.
        Host.waitUntil { MMKV.defaultMMKV().decodeString("aMapTrack")?.startsWith("2013;") == true }
        Host.swipe(slider)
        // The final swipe must reach state 8 on the server before the screen closes and opens the
        // finished view.
        Host.waitUntil { state("3013") == 8 }
        Host.waitUntil { detail.isFinishing }
        val finished = Host.follow(detail, SPOrderFinishedDetailActivity::class.java).get()
        Host.waitUntil { Host.screenTexts(finished).containsAll(listOf("乘客待付款", "45元", "南宁东站", "青秀山")) }
    }

    @Test
    fun driverCancelsAndAPassengerCancelClosesTheOpenTrip() {
        val detail = detailOf("3012")
        // The cancel entry appears only after the order loads, hence the wait on its visibility.
        val cancelButton = detail.findViewById<TextView>(R.id.tv_right)
        Host.waitUntil { cancelButton.visibility == View.VISIBLE }
        cancelButton.performClick()
        val cancel = Host.startedForResult(detail, SPCancelOrderActivity::class.java)
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        assertEquals("请选择取消原因", Host.latestToast())
        cancel.findViewById<RadioButton>(R.id.rb1).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { cancel.isFinishing }
        // The first reason button gives state 21 and stores its text as the reason.
        assertEquals(21, state("3012"))
        assertEquals("乘客迟到", server.order("3012").get("reason").asString)
        // RESULT_OK is passed back explicitly, and receiving it closes the trip screen.
        shadowOf(detail).receiveResult(cancel.intent, Activity.RESULT_OK, null)
        assertTrue(detail.isFinishing)

        // the same order cancelled again: "订单已取消" closes the form as done
        val again = Robolectric.buildActivity(SPCancelOrderActivity::class.java, cancel.intent).setup().get()
        // The second submit is for an order the server has already cancelled, yet the form still
        // finishes with RESULT_OK.
        again.findViewById<RadioButton>(R.id.rb2).isChecked = true
        again.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { again.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)

        // the passenger of a new order cancels while its trip is open
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A connected socket is needed here, because the passenger's cancel reaches the open trip
        // as a push.
        Host.runSocketClient()
        Host.waitUntil(15000) { "1002" in server.onlineDriverIds() }
        Host.call(server, "sp/driverOrder/responseOrder", "driverId" to "1002", "orderId" to "3013")
        val trip = detailOf("3013")
        Host.call(server, "passenger/cancelOrder", "orderId" to "3013")
        // The push alone closes the trip screen, with no swipe or tap.
        Host.waitUntil { trip.isFinishing }
    }

    @Test
    fun locationPickerReturnsTheChosenPlace() {
        // Built with no intent, the picker shows the device's current position and address.
        val picker = Robolectric.buildActivity(ChatMapActivity::class.java).setup().get()
        Host.waitUntil { picker.findViewById<TextView>(R.id.tv_address).text.toString() == "未知位置" }
        Host.findText(picker, "发送").performClick()
        assertTrue(picker.isFinishing)
        // The result carries latitude, longitude and address extras. The 0.0 defaults would fail
        // the checks if an extra were missing.
        val result = shadowOf(picker).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(22.8170, result.getDoubleExtra("latitude", 0.0), 1e-6)
        assertEquals(108.3665, result.getDoubleExtra("longitude", 0.0), 1e-6)
        assertEquals("未知位置", result.getStringExtra("address"))
    }
}
