/*
 * Helpers that drive the app under Robolectric against a StubServer, the way a phone and its user
 * would. Tests start a server, point the app at it by writing its address into MMKV and re-running
 * ApiEndpoints.init, and then build activities. They follow the intents those activities start and
 * poll with waitUntil, which also runs the main looper so replies from background threads get
 * delivered. Other helpers set device state (location, a signed-in driver), act on views (click,
 * swipe, confirm a dialog) and read what a screen shows.
 */
package com.lantenex.jxycdriver

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.models.Config
import com.lantenex.jxycdriver.ui.MainActivity
import com.tencent.mmkv.MMKV
import cn.velviren.netty.CoreService
import cn.velviren.netty.ServiceController
import cn.velviren.netty.JobService
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Runs the app against the stub server as a phone would: the server's address goes into the app's own setting
 * (MMKV "config", what the server-address screen saves) and the app reads it as it starts.
 */
object Host {
    /**
     * Each call starts a server from the same seed file.
     */
    fun startServer(): StubServer = StubServer.start("stubs/server/seed.json", 0, 0)

    /**
     * Only the stored JSON carries the address, and ApiEndpoints.init() runs after the write. The
     * same two steps switch the app to another server mid-test, as loadMoreAfterAFailure does.
     */
    fun pointAppAt(server: StubServer) {
        val config = Config("127.0.0.1").apply {
            baseUrl = server.baseUrl()
            port = server.socketPort()
        }
        MMKV.defaultMMKV().encode("config", Gson().toJson(config))
        ApiEndpoints.init()
    }

    /** The driver signed in as login and home leave it, the app pointed at [server], the phone in Nanning. */
    fun signIn(server: StubServer, driverId: String, module: String) {
        // The address goes in first, then the location fix, then the MMKV keys that mark a driver
        // as signed in with a module.
        pointAppAt(server)
        placeDeviceAt(22.8170, 108.3665)
        MMKV.defaultMMKV().encode("userId", driverId)
        MMKV.defaultMMKV().encode("userModule", module)
    }

    /** Stops the socket client the screens started, then the server. */
    fun shutDown(server: StubServer) {
        // The socket client is stopped first, then the server it talks to.
        ServiceController.getInstance().stopCoreService()
        server.stop()
    }

    /** A call of the server's own (the passenger's side, or the driver's on another screen). */
    fun call(server: StubServer, path: String, vararg params: Pair<String, String>): JsonObject {
        // Every value is sent as a JSON string; a repeated key keeps its last value, since
        // addProperty replaces it.
        val body = JsonObject().apply { params.forEach { addProperty(it.first, it.second) } }
        val request = Request.Builder().url(server.baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        // Runs synchronously on the test thread; a reply with no body, or one that is not a JSON
        // object, throws.
        return JsonParser().parse(OkHttpClient().newCall(request).execute().body()!!.string()).asJsonObject
    }

    /** Runs the main looper until [done] holds (requests answer on background threads). */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling the main looper runs what background replies posted to it, which is how
            // screen state can change between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The deadline is checked after the condition, so a condition that holds on the last
            // round still passes; the default 8000 ms with 20 ms sleeps allows at most about 400
            // rounds.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /**
     * Null until a toast has been shown.
     */
    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the record, so a second follow on the same
        // screen sees the next start, if any.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}")
        // Building with the started intent keeps its extras, and setup() brings the activity to a
        // resumed, visible state.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Starts the activity that [from] started for a result as [type], once it has. */
    fun <T : Activity> startedForResult(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        // Each poll takes one entry off the for-result record; entries for other classes are
        // discarded, and the matching intent is kept through also.
        waitUntil { shadowOf(from).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == type.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A swipe across [v] (the trip screens' sliding button). */
    fun swipe(v: View) {
        // DOWN at x 0 and UP at x equal to the width: for SlidingButton the distance is the full
        // width, more than half, so any laid-out width above zero triggers the swipe, and a width
        // of 0 does not.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.width.toFloat(), 10f, 0))
    }

    /** Confirms the alert dialog shown last, once it shows; returns its message. */
    fun confirmLatestDialog(): String {
        // Any other dialog type, or one that is not showing, keeps the wait going.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is read through the platform's message id; a dialog without that view makes
        // !! throw.
        val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return msg
    }

    /** The phone's position: location allowed, GPS on, at this fix. */
    fun placeDeviceAt(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        // Permission, an enabled provider and a fix stamped with the current time, so the location
        // reads as fresh.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    /**
     * Runs the socket client as the system does once the home screen has asked for it: the job service, while
     * the app's task is in front, starts the core service, which connects. Returns the core service's controller.
     */
    fun runSocketClient(): org.robolectric.android.controller.ServiceController<CoreService> {
        val app = RuntimeEnvironment.getApplication()
        // Set before the job service runs, since the job's start of the core service depends on
        // which task is in front.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(
                ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName(app, MainActivityClass) }))
        // Each nextStartedService call takes the next recorded start: first the job the home
        // screen asked for, then the core service the job has just started.
        val job = shadowOf(app).nextStartedService
        // startCommand(0, 1) means no flags and start id 1.
        Robolectric.buildService(JobService::class.java, job).create().startCommand(0, 1)
        val core = shadowOf(app).nextStartedService
        return Robolectric.buildService(CoreService::class.java, core).create().startCommand(0, 1)
    }

    private const val MainActivityClass = "com.lantenex.jxycdriver.ui.MainActivity"

    /** The driver goes to work from [home] (上班), as the server's reply shows it. */
    fun workOn(home: MainActivity) {
        val state = home.findViewById<TextView>(R.id.tv_work_state)
        // Both values come from the home screen's load; the test clicks only once that load has
        // finished.
        waitUntil { state.text.isNotEmpty() && home.getDriverType() != null }
        state.performClick()
        // The label then offers the action that ends work, meaning the driver is now at work.
        waitUntil { state.text.toString() == "下班" }
    }

    /**
     * [driverId] (who has [have] orders) takes 20 passengers' new orders of [module] through [prefix]; his order
     * list of [type] loads a page of 20, its next page fails (no server answers), and the driver's next scroll
     * must bring the rest, the page that failed included.
     */
    fun <T : Activity> loadMoreAfterAFailure(server: StubServer, type: Class<T>, driverId: String, module: String, prefix: String, have: Int) {
        repeat(20) {
            // Each order gets the module and a departure address; the id in the server's reply is
            // the one the driver responds to.
            val id = server.createOrder(JsonObject().apply { addProperty("moduleId", module); addProperty("depAddress", "南宁东站") }).get("id").asString
            call(server, "$prefix/driverOrder/responseOrder", "driverId" to driverId, "orderId" to id)
        }
        // Building the screen alone brings the first page.
        val layout = Robolectric.buildActivity(type).setup().get().findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        waitUntil { layout.adapter.itemCount == 20 }
        // A server that is started and at once stopped leaves an address nothing listens on, so
        // the next page request fails with a connection error.
        pointAppAt(startServer().apply { stop() })
        layout.onRefreshListener.onLoadMore()
        waitUntil { latestToast() != null }
        pointAppAt(server)
        layout.onRefreshListener.onLoadMore()
        // Example: have = 3 means the list must reach 23, which needs the failed page to be
        // requested again.
        waitUntil { layout.adapter.itemCount == 20 + have }
    }

    /** The shown TextView whose text is [text]. */
    fun findText(activity: Activity, text: String): TextView {
        fun find(v: View): TextView? {
            // An invisible or gone view hides its whole subtree from the search.
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text.toString() == text) return v
            // Depth-first in child order, so the first exact match in layout order wins.
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(activity.window.decorView) ?: throw AssertionError("no \"$text\" on screen")
    }

    /** The texts a screen shows, in layout order. */
    fun screenTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            // Blank texts are skipped, and hidden subtrees are skipped as in findText.
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}
