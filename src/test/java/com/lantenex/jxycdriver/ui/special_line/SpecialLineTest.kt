/*
 * Drives the special-line driver screens under Robolectric against a stub server, with driver 1003
 * signed in before every test and the server shut down after it. Each test either opens a screen
 * from home and follows the activities it starts, or builds the trip detail straight from the
 * order info the server returns for a parent order. It then clicks and swipes, and checks both the
 * texts on screen and the order states stored by the server. The server is the state the tests
 * share with the app: assertions read orders back from it after each step, so most checks are
 * wrapped in waits until the app's request has landed.
 */
package com.lantenex.jxycdriver.ui.special_line

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.models.TripOrder
import com.lantenex.jxycdriver.ui.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

/**
 * Special line (driver 1003): trip 2031 done (3031/3032 paid, 2 empty seats), trip 2032 with 3033/3034 waiting for
 * the driver (state 3).
 */
@RunWith(RobolectricTestRunner::class)
class SpecialLineTest {
    /**
     * Assigned afresh in setUp before every test and shut down in tearDown; being lateinit,
     * touching it outside a test's lifetime throws.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        // The second argument "1" is the driver type the first test waits for on home before it
        // opens the order list.
        Host.signIn(server, "1003", "1")
    }

    @After
    fun tearDown() = Host.shutDown(server)

    /**
     * Reads the order's numeric state from the server's stored JSON rather than from the UI, so a
     * test confirms that an action actually reached the server; a missing "state" field makes
     * asInt throw.
     */
    private fun state(id: String) = server.order(id).get("state").asInt

    private fun tripScreen(id: String): SLOrderDetailActivity {
        // Fetches the parent order from the same endpoint the app uses and turns its "data" object
        // into a TripOrder with Gson, so the detail screen starts with the extra it would get when
        // opened from the list.
        val trip = Gson().fromJson(Host.call(server, "jxycdriver/home/getOrderInfo", "parentOrderId" to id).get("data"), TripOrder::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), SLOrderDetailActivity::class.java).putExtra("data", trip)
        // setup() takes the activity through create, start and resume, so its own loading has
        // begun by the time the test looks at views.
        return Robolectric.buildActivity(SLOrderDetailActivity::class.java, intent).setup().get()
    }

    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so any non-matching activity popped
        // while waiting is gone for later checks; the loop ends only once an intent for type has
        // been captured.
        Host.waitUntil { shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == type.name }?.also { intent = it } != null }
        // intent is set here, because the wait above can only finish after the predicate stored a
        // matching intent.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The shown row of [list] that has [text] in its view [id]. */
    private fun row(list: RecyclerView, id: Int, text: String): View {
        // Only attached children are searched, so a row scrolled out of view is not found, and
        // every shown row must contain a TextView with id or the text lookup throws.
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id).text.toString() == text }
        Host.waitUntil { find() != null }
        return find()!!
    }

    /**
     * The list order of the shown rows is kept, so comparing with a list checks both which
     * passengers appear and their order; duplicate names stay as separate entries.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    @Test
    fun orderListOpensTripsByStateAppliesTheSeatSubsidyAndDeletesAFinishedTrip() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until home reports the driver type passed at sign-in before opening the order
        // list.
        Host.waitUntil { home.getDriverType() == "1" }
        home.findViewById<TextView>(R.id.tv_order_list).performClick()
        val list = started(home, SLOrderListActivity::class.java)
        val rows = list.findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).recyclerView

        // The waiting row is looked up again by its state text at each later use instead of
        // reusing waiting, so a reloaded or rebound list still yields the right row.
        val waiting = row(rows, R.id.tv_state, "待服务")
        assertEquals("服务线路：南宁-柳州", waiting.findViewById<TextView>(R.id.tv_route_name).text.toString())
        assertEquals("拼车人数：3人", waiting.findViewById<TextView>(R.id.tv_people_count).text.toString())
        // For a waiting trip the first action is hidden; on the finished row the same view opens
        // the subsidy screen.
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.tv_action1).visibility)
        waiting.performClick()
        val trip = Host.startedForResult(list, SLOrderDetailActivity::class.java)
        // The first slider label is the step that moves a state-3 order to 4, so seeing it means
        // the detail has loaded the waiting trip.
        Host.waitUntil { trip.findViewById<TextView>(R.id.slidingButton).text.toString() == "出发前往预约地点" }
        assertEquals(listOf("张先生", "刘女士"), names(trip.findViewById(R.id.rv_passenger)))
        // The second action of the waiting row is labelled for viewing passengers and opens their
        // list.
        row(rows, R.id.tv_state, "待服务").findViewById<TextView>(R.id.tv_action2).apply { assertEquals("查看乘客", text.toString()) }.performClick()
        val passengers = started(list, PassengersActivity::class.java)
        Host.waitUntil { names(passengers.findViewById(R.id.rv_passenger)) == listOf("张先生", "刘女士") }
        // containsAll only checks that these texts appear somewhere on the screen, not in which
        // row.
        assertTrue(Host.screenTexts(passengers).containsAll(listOf("朝阳广场", "青秀山", "120.00元")))

        val done = row(rows, R.id.tv_state, "已完成")
        done.performClick()
        val finished = Host.startedForResult(list, SLOrderFinishedDetailActivity::class.java)
        Host.waitUntil { Host.screenTexts(finished).containsAll(listOf("已完成", "服务线路：南宁-柳州", "120元", "张先生", "刘女士")) }

        // 申请空补: 4 seats, 2 taken
        row(rows, R.id.tv_state, "已完成").findViewById<TextView>(R.id.tv_action1).performClick()
        val subsidy = started(list, ApplySubsidyActivity::class.java)
        val apply = subsidy.findViewById<TextView>(R.id.tv_apply)
        Host.waitUntil { apply.text.toString() == "立即申请" }
        // Worked figures: 2 of the 4 seats are taken, leaving 2 empty seats; at ¥30 per empty seat
        // the total shown is 2 × 30 = ¥60.
        assertTrue(Host.screenTexts(subsidy).containsAll(listOf("已坐人数    2", "空  位  数    2", "单空补贴    ¥30", "补贴总额    ¥60")))
        apply.performClick()
        Host.startedForResult(subsidy, ApplySubsidySuccessActivity::class.java)
        // After the success screen is started, the subsidy screen finishes itself, so the list is
        // on top again.
        Host.waitUntil { subsidy.isFinishing }
        // The application is checked on the server: the subsidy record for trip 2031 now carries
        // auditState 2.
        assertEquals(2, Host.call(server, "driverOrder/getSeatSubsidies", "parentOrderId" to "2031").getAsJsonObject("data").get("auditState").asInt)

        row(rows, R.id.tv_state, "已完成").findViewById<TextView>(R.id.tv_action2).apply { assertEquals("删除订单", text.toString()) }.performClick()
        // confirmLatestDialog presses confirm on the newest dialog and returns its message, which
        // is compared here.
        assertEquals("您确定要删除该订单记录么？删除不可恢复！", Host.confirmLatestDialog())
        Host.waitUntil { Host.latestToast() == "删除成功" }
        Host.waitUntil { (0 until rows.childCount).none { rows.getChildAt(it).findViewById<TextView>(R.id.tv_state).text.toString() == "已完成" } }
        // Asks the server directly for page 1 (size 20) of the driver's orders, proving the delete
        // reached the server and not only the adapter.
        val left = Host.call(server, "jxycdriver/home/getOrderList", "driverId" to "1003", "current" to "1", "size" to "20").getAsJsonArray("data")
        assertEquals(listOf("2032"), left.map { it.asJsonObject.get("parentOrderId").asString })
    }

    @Test
    fun tripGoesThroughItsStepsPassengerByPassengerWithABatchArrival() {
        val trip = tripScreen("2032")
        val slider = trip.findViewById<TextView>(R.id.slidingButton)
        val passengers = trip.findViewById<RecyclerView>(R.id.rv_passenger)
        // Passengers are driven one after the other, 3033 first; each waits for both the label and
        // visibility before swiping, because the slider is hidden between passengers.
        for (id in listOf("3033", "3034")) {
            // Worked steps: the pickup-departure label moves the order to 4, the arrival label to
            // 5, and the picked-up label to 6; each wait on the server state confirms that step
            // before the next label is expected.
            for ((label, next) in listOf("出发前往预约地点" to 4, "到达预约地点" to 5, "接到该乘客" to 6)) {
                Host.waitUntil { slider.text.toString() == label && slider.visibility == View.VISIBLE }
                Host.swipe(slider)
                Host.waitUntil { state(id) == next }
            }
            // Only after the first passenger is on board is there another one left to choose, so
            // only then is the slider hidden and a passenger row must be picked.
            if (id == "3033") {
                // the other passenger is still to be picked up: the next one is chosen at the top
                Host.waitUntil { trip.findViewById<View>(R.id.tv_got_passenger).visibility == View.VISIBLE }
                assertEquals(View.INVISIBLE, slider.visibility)
                row(passengers, R.id.tv_name, "刘女士").performClick()
            }
        }
        // both on board: the trip starts for the whole parent order
        Host.waitUntil { slider.text.toString() == "开始行程" && slider.visibility == View.VISIBLE }
        Host.swipe(slider)
        // One swipe moves both child orders to 7 together, unlike the per-passenger steps before
        // it.
        Host.waitUntil { state("3033") == 7 && state("3034") == 7 }
        val batch = trip.findViewById<TextView>(R.id.tv_batch_action)
        Host.waitUntil { batch.visibility == View.VISIBLE && slider.text.toString() == "送达该乘客" }
        // The refuse action is gone once the trip is under way.
        assertEquals(View.GONE, trip.findViewById<View>(R.id.tv_refuse).visibility)
        Thread.sleep(1000) // the trip's own reload (both passengers now at 7) lands after the step reply
        Host.waitUntil { true }

        // Batch arrival marks only the selected passenger: 3034 moves to 8 while 3033 stays at 7.
        batch.performClick()
        val arrived = Host.startedForResult(trip, BatchArrivedActivity::class.java)
        val rows = arrived.findViewById<RecyclerView>(R.id.rv_passenger)
        Host.waitUntil { names(rows) == listOf("张先生", "刘女士") }
        row(rows, R.id.tv_name, "刘女士").findViewById<TextView>(R.id.tv_select).performClick()
        arrived.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { arrived.isFinishing }
        assertEquals(8, state("3034"))
        assertEquals(7, state("3033"))
        // Robolectric does not hand results back on its own, so the arrival screen's result is
        // delivered to the trip by hand.
        shadowOf(trip).receiveResult(arrived.intent, Activity.RESULT_OK, shadowOf(arrived).resultIntent)

        // With one passenger left the batch action hides and the slider acts on that passenger
        // alone.
        Host.waitUntil { names(passengers) == listOf("张先生") && batch.visibility == View.GONE }
        assertEquals("送达该乘客", slider.text.toString())
        Host.swipe(slider)
        Host.waitUntil { state("3033") == 8 }
        Host.waitUntil { trip.isFinishing }
        // The trip finishes with RESULT_OK once the last passenger reaches 8.
        assertEquals(Activity.RESULT_OK, shadowOf(trip).resultCode)
    }

    @Test
    fun aFixWhileWaitingForThePassengerMovesTheCar() {
        (RuntimeEnvironment.getApplication() as MApplication).startLocation() // as home starts it
        val trip = tripScreen("2032")
        val slider = trip.findViewById<TextView>(R.id.slidingButton)
        // Only the first passenger 3033 is moved, to 5, which is the state where the car marker
        // shows the waiting text.
        for ((label, next) in listOf("出发前往预约地点" to 4, "到达预约地点" to 5)) {
            Host.waitUntil { slider.text.toString() == label }
            Host.swipe(slider)
            Host.waitUntil { state("3033") == next }
        }
        Host.waitUntil { slider.text.toString() == "接到该乘客" }
        val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The fix is simulated on the shadow LocationManager that the started location service
        // listens to.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.83; longitude = 108.40; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // the car glides there, redrawn each second
        val map = trip.findViewById<MapView>(R.id.mapView).map
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(22.83, 108.40))) // the driver looks where he is
        // The car marker is found by its snippet beginning with the waiting text; first throws if
        // no shown marker has it.
        val car = map.mapScreenMarkers.first { it.snippet?.startsWith("您已等待") == true }
        // A tolerance of 1e-4 degrees allows for the glide not ending exactly on the fix.
        assertEquals(22.83, car.position.latitude, 1e-4)
        assertEquals(108.40, car.position.longitude, 1e-4)
    }

    @Test
    fun refusingGivesThePassengersBackToWaiting() {
        val trip = tripScreen("2032")
        Host.waitUntil { trip.findViewById<TextView>(R.id.slidingButton).text.toString() == "出发前往预约地点" }
        trip.findViewById<TextView>(R.id.tv_refuse).performClick()
        Host.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The positive button of the refusal dialog keeps the refusal; its label is checked before
        // confirming.
        assertEquals("仍要拒单", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("拒单后平台将不再给您派送拼车订单，同时您也无法享受平台空位补贴！", Host.confirmLatestDialog())
        Host.waitUntil { trip.isFinishing }
        // After a refusal both child orders are back at state 2 and carry an empty driverId on the
        // server.
        for (id in listOf("3033", "3034")) {
            assertEquals(2, state(id))
            assertEquals("", server.order(id).get("driverId").asString)
        }
    }

    @Test
    fun aPassengersOrderJoinsTheOnDutyLineDriversOpenTripAndARefusalPassesItToAnotherDriver() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runSocketClient()
        // Waits up to 15000 ms for the socket client to register driver 1003 as online on the
        // server, since the order below is given only to an online driver.
        Host.waitUntil(15000) { "1003" in server.onlineDriverIds() }
        Host.workOn(home)
        val trip = tripScreen("2032")
        val passengers = trip.findViewById<RecyclerView>(R.id.rv_passenger)
        Host.waitUntil { names(passengers) == listOf("张先生", "刘女士") }

        // the platform gives the order to 1003 (line 南宁-柳州, at work): it joins the waiting trip 2032 (3 of 4 seats)
        val id = Host.call(server, "passenger/createOrder", "moduleId" to "1", "serviceLineId" to "1", "userId" to "5002",
                "depAddress" to "万象城", "destAddress" to "柳州火车站", "money" to "60").getAsJsonObject("data").get("id").asString
        // The new order appears as a third passenger row; the duplicated name comes from the test
        // data and the list compare counts it.
        Host.waitUntil { names(passengers) == listOf("张先生", "刘女士", "刘女士") }
        assertEquals("2032", server.order(id).get("orderId").asString)
        // The joined order gets parent 2032 and the same waiting state 3 as the others.
        assertEquals(3, state(id))

        // another driver of the line goes to work; 1003 refuses: the trip goes to that driver, not back to 1003
        Host.call(server, "smsRecord/sendSms", "phone" to "13800000009", "codeType" to "1")
        // The SMS code is read back from the stub, so registration passes the code check without a
        // real message.
        Host.call(server, "driver/register", "phone" to "13800000009", "code" to server.lastSmsCode("13800000009"),
                "driverPwd" to "e10adc3949ba59abbe56e057f20f883e", "driverName" to "孙师傅", "serviceModuleIds" to "1", "serviceLineIds" to "1")
        val other = server.driverByPhone("13800000009").get("id").asString
        // workState "1" puts the new driver at work, making it a candidate when 1003 refuses.
        Host.call(server, "driver/updateWorkState", "driverId" to other, "workState" to "1")
        trip.findViewById<TextView>(R.id.tv_refuse).performClick()
        Host.confirmLatestDialog()
        Host.waitUntil { trip.isFinishing }
        // All three orders, including the newly joined one, stay at state 3 and move to the other
        // driver together.
        for (o in listOf("3033", "3034", id)) {
            assertEquals(3, state(o))
            assertEquals(other, server.order(o).get("driverId").asString)
        }
    }

    @Test
    fun passengerCancelReachesTheOpenTripAndTheDriverCancelsTheRest() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.runSocketClient()
        Host.waitUntil(15000) { "1003" in server.onlineDriverIds() }
        val trip = tripScreen("2032")
        val passengers = trip.findViewById<RecyclerView>(R.id.rv_passenger)
        Host.waitUntil { names(passengers) == listOf("张先生", "刘女士") }
        // the route to the pickup reports the driver's position on the trip (socket code 23 with parentOrderId)
        Host.waitUntil { server.order("3034").has("driverLat") }

        // The cancel is made through the passenger endpoint; the open trip learns of it by push
        // and drops that passenger's row.
        Host.call(server, "passenger/cancelOrder", "orderId" to "3033")
        Host.waitUntil { names(passengers) == listOf("刘女士") }

        trip.findViewById<TextView>(R.id.tv_right).apply { assertEquals("取消订单", text.toString()) }.performClick()
        val cancel = Host.startedForResult(trip, CancelOrderActivity::class.java)
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        // Submitting with no reason chosen is rejected with a toast.
        assertEquals("请选择取消原因", Host.latestToast())
        cancel.findViewById<RadioButton>(R.id.rb5).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        // The fifth reason needs a written description, so it is rejected too; the first reason is
        // accepted alone.
        assertEquals("请输入具体描述", Host.latestToast())
        cancel.findViewById<RadioButton>(R.id.rb1).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        Host.waitUntil { cancel.isFinishing }
        assertEquals("订单取消成功", Host.latestToast())
        // The remaining order 3034 ends at state 21 with the chosen reason stored.
        assertEquals(21, state("3034"))
        assertEquals("乘客迟到", server.order("3034").get("reason").asString)
        // The cancel result is handed back by hand; on RESULT_OK the trip finishes.
        shadowOf(trip).receiveResult(cancel.intent, Activity.RESULT_OK, null)
        Host.waitUntil { trip.isFinishing }
    }
}
