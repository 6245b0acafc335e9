/*
 * Robolectric tests of the home screen, MainActivity, for seeded drivers against a StubServer on a
 * taller screen. Each test stores a userId and builds the activity, and what appears comes from
 * the server's seed data. The tests cover car details and work-state switching, the menu's
 * contribution records, orders that finish while listed, and the empty view.
 */
package com.lantenex.jxycdriver.ui

import android.view.View
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.models.Order
import com.lantenex.jxycdriver.ui.special_car.SPOrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.taxi.TCOrderFinishedDetailActivity
import com.lantenex.jxycdriver.ui.contribution.ContributionActivity
import com.lantenex.jxycdriver.ui.special_line.SLOrderDetailActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Home, behind the face check (the licence stand-in refuses it, so the test starts behind it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp") // a phone's height: on the default 470dp the menu rows leave the order list no room
class HomeTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The userId is written before the activity is built, so the screen loads that driver.
     */
    private fun home(driverId: String): MainActivity {
        MMKV.defaultMMKV().encode("userId", driverId)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun showsCarAndFiguresSwitchesWorkStateAndOpensALineTrip() {
        val home = home("1003")
        val carNumber = home.findViewById<TextView>(R.id.tv_car_number)
        // Car details arrive with the server reply, so the test waits for them before reading;
        // afterwards MMKV holds "1" as this driver's userModule.
        Host.waitUntil { carNumber.text.toString() == "桂B66666" }
        assertEquals("别克GL8 银色", home.findViewById<TextView>(R.id.tv_car_info).text.toString())
        assertEquals("1", MMKV.defaultMMKV().decodeString("userModule"))

        val state = home.findViewById<TextView>(R.id.tv_work_state)
        // Each click flips both the label and the server's record for this driver's phone: 1 after
        // going to work, 0 after going off.
        state.performClick()
        Host.waitUntil { state.text.toString() == "下班" }
        assertEquals(1, server.driverByPhone("13800000001").get("workState").asInt)
        state.performClick()
        Host.waitUntil { state.text.toString() == "上班" }
        assertEquals(0, server.driverByPhone("13800000001").get("workState").asInt)

        val list = home.findViewById<RecyclerView>(R.id.rv_order)
        // Rows appear only after the order list loads, and the first row must open a line trip.
        Host.waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // peek leaves the intent in place, so nextStartedActivity can take it next.
        Host.waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        val trip = shadowOf(home).nextStartedActivity
        assertEquals(SLOrderDetailActivity::class.java.name, trip.component?.className)
    }

    @Test
    fun opensTheContributionRecordsFromTheMenu() {
        val home = home("1004")
        home.findViewById<View>(R.id.tv_contribution).performClick()
        val records = Host.follow(home, ContributionActivity::class.java).get()
        Host.waitUntil { "无正当理由取消订单" in Host.screenTexts(records) }
        assertEquals("贡献分记录", records.findViewById<TextView>(R.id.tv_title).text.toString())
        // Only point amounts and the one label are kept, in layout order, and the first three are
        // compared.
        assertEquals(listOf("+0.25分", "乘客标签好评", "-3.0分"), Host.screenTexts(records).filter { it.endsWith("分") || it == "乘客标签好评" }.take(3))
    }

    @Test
    fun aCurrentOrderFinishedMeanwhileOpensTheFinishedScreenWithTheFetchedOrder() {
        // Driver 1004 first takes order 3023 over the tc path, so each driver in the loop has a
        // current order on home.
        Host.call(server, "tc/driverOrder/responseOrder", "driverId" to "1004", "orderId" to "3023")
        for ((driver, order, screen) in listOf(Triple("1002", "3012", SPOrderFinishedDetailActivity::class.java),
                Triple("1004", "3023", TCOrderFinishedDetailActivity::class.java))) {
            val home = home(driver)
            val list = home.findViewById<RecyclerView>(R.id.rv_order)
            Host.waitUntil { list.childCount > 0 }
            // The passenger cancels after the list has loaded, so the row still shows the order as
            // current when it is clicked.
            Host.call(server, "passenger/cancelOrder", "orderId" to order)
            list.getChildAt(0).performClick()
            Host.waitUntil { shadowOf(home).peekNextStartedActivity() != null }
            val finished = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, finished.component?.className)
            // The extra is the order as fetched after the cancel, with state 20, not the one that
            // was listed.
            assertEquals(20, (finished.getSerializableExtra("data") as Order).state)
        }
    }

    @Test
    fun showsTheEmptyViewWithoutCurrentOrders() {
        val home = home("1004")
        // Without current orders, the empty view must become visible once the list has loaded.
        Host.waitUntil { home.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
    }
}
