/*
 * Walks a new special-line driver through registration against a StubServer that each test starts,
 * points the app at and stops. Every screen is built from the intent its parent started for a
 * result, then filled in and advanced. The steps are: account with SMS code, account type,
 * personal and vehicle info with city and model pickers, line choice, face registration and the
 * finish screen. Once the finish screen confirms, the results are passed back up the chain. The
 * driver the server stored must carry the entered values and log in with the new password.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.contrarywind.view.WheelView
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the screen [from] started for a result, as the system would; its intent takes the result back. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Pair<T, Intent> {
        // nextStartedActivityForResult removes the start it returns, so each call on a parent sees
        // only its next start; an empty queue fails the test here.
        val started = shadowOf(from).nextStartedActivityForResult ?: throw AssertionError("nothing was started")
        assertEquals(type.name, started.intent.component?.className)
        // The started intent is returned too, because passUp later needs it to deliver the child's
        // result.
        return Robolectric.buildActivity(type, started.intent).setup().get() to started.intent
    }

    /** [child] has finished with RESULT_OK; the system hands its result to [parent]. */
    private fun passUp(parent: Activity, intent: Intent, child: Activity) {
        assertTrue(child.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(child).resultCode)
        // Robolectric does not route results itself; receiveResult gives the parent the child's
        // result as the answer to that request.
        shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, shadowOf(child).resultIntent)
    }

    /** Turns the wheel of the city picker [activity] shows to [city] and confirms. */
    private fun pickCity(activity: AppCompatActivity, city: String) {
        // The picker is a fragment tagged "scd", and its view exists only once the dialog is
        // shown.
        Host.waitUntil { activity.supportFragmentManager.findFragmentByTag("scd")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("scd")!!.view!!
        val wheel = dialog.findViewById<WheelView>(R.id.wheelView)
        // This chooses the first index whose item equals the city; a city missing from the wheel
        // makes first throw NoSuchElementException.
        wheel.currentItem = (0 until wheel.adapter.itemsCount).first { wheel.adapter.getItem(it) == city }
        dialog.findViewById<TextView>(R.id.tv_sure).performClick()
        // Waiting for the tag to go away ensures the dialog is gone before the caller taps on.
        Host.waitUntil { activity.supportFragmentManager.findFragmentByTag("scd") == null }
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun specialLineDriverRegistersUpToTheFaceStepAndThenLogsIn() {
        val phone = "13900000009"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(login, R.id.tv_register)

        val (create, createIntent) = next(login, CreateAccountActivity::class.java)
        type(create, R.id.et_phone, phone)
        tap(create, R.id.tv_get_code)
        Host.waitUntil { server.lastSmsCode(phone) != null && Host.latestToast() == "发送成功" }
        type(create, R.id.et_code, server.lastSmsCode(phone))
        type(create, R.id.et_pwd, "abc123")
        tap(create, R.id.tv_next)

        val (accountType, typeIntent) = next(create, ChooseAccountTypeActivity::class.java)
        tap(accountType, R.id.tvSLDriver)

        val (info, infoIntent) = next(accountType, RegisterInfoActivity::class.java)
        type(info, R.id.et_name, "张三")
        info.findViewById<RadioButton>(R.id.rb_male).isChecked = true
        type(info, R.id.et_id_card, "450102199001011234")
        tap(info, R.id.tv_city)
        pickCity(info, "南宁")
        tap(info, R.id.tv_vehicle)
        val (vehicle, vehicleIntent) = next(info, VehicleTypeActivity::class.java)
        // Choosing the special-line driver type is expected to send moduleId "1", the same value
        // later stored as serviceModuleIds.
        assertEquals("1", vehicleIntent.getStringExtra("moduleId"))
        Host.waitUntil { Host.screenTexts(vehicle).contains("大众") }
        (Host.findText(vehicle, "大众").parent as View).performClick()
        // the model drawer slides open by an animation the host does not draw: its rows are there, laid out
        val models = vehicle.findViewById<RecyclerView>(R.id.rv_type)
        // Two model rows are expected for 大众, the first being 朗逸.
        Host.waitUntil { models.childCount == 2 }
        assertEquals("朗逸", (models.getChildAt(0) as TextView).text.toString())
        models.getChildAt(0).performClick()
        passUp(info, vehicleIntent, vehicle)
        // The vehicle field shows brand and model joined by a space.
        assertEquals("大众 朗逸", info.findViewById<TextView>(R.id.tv_vehicle).text.toString())
        type(info, R.id.et_color, "白色")
        type(info, R.id.et_plate, "桂A12345")
        tap(info, R.id.tv_next)

        val (line, lineIntent) = next(info, ChooseLineActivity::class.java)
        tap(line, R.id.tv_sure)
        // Confirming before any line is picked is refused with a toast.
        assertEquals("请选择线路", Host.latestToast())
        tap(line, R.id.tv_start_city)
        pickCity(line, "南宁")
        tap(line, R.id.tv_end_city)
        pickCity(line, "柳州")
        Host.waitUntil { Host.screenTexts(line).contains("南宁-柳州") }
        (Host.findText(line, "南宁-柳州").parent as View).performClick()
        // This reads the select mark of the first row in the line list, which turns to 已选择 once
        // that line is chosen.
        val mark = { line.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(0).findViewById<TextView>(R.id.tv_select).text.toString() }
        Host.waitUntil { mark() == "已选择" }
        // a plain tap on the line's row in the selected panel leaves it selected (only 删除 removes it)
        tap(line, R.id.tv_selected)
        val panel = line.findViewById<RecyclerView>(R.id.rv_selected)
        Host.waitUntil { panel.childCount == 1 }
        panel.getChildAt(0).performClick()
        Host.waitUntil { true }
        assertEquals("已选择", mark())
        tap(line, R.id.tv_sure)

        val (face, faceIntent) = next(line, FaceRegisterActivity::class.java)
        val error = face.findViewById<TextView>(R.id.tv_error_msg)
        Host.waitUntil { error.visibility == View.VISIBLE }
        assertEquals("人脸识别激活失败，点击重试", error.text.toString())
        // the licence stand-in always refuses; tests begin behind that check, where a captured face leads
        face.submitRegister()
        // peek leaves the start in the queue, so next can still take it.
        Host.waitUntil { shadowOf(face).peekNextStartedActivityForResult() != null }
        val (finish, finishIntent) = next(face, FinishRegisterActivity::class.java)
        tap(finish, R.id.tv_sure)
        // Results go back from the deepest screen up to login, each parent getting the intent it
        // started its child with.
        passUp(face, finishIntent, finish)
        passUp(line, faceIntent, face)
        passUp(info, lineIntent, line)
        passUp(accountType, infoIntent, info)
        passUp(create, typeIntent, accountType)
        passUp(login, createIntent, create)

        val driver = server.driverByPhone(phone)!!
        assertEquals(listOf("张三", "男", "1", "11", "1", "1"),
                listOf("driverName", "gender", "cityId", "modelId", "serviceModuleIds", "serviceLineIds").map { driver[it].asString })
        type(login, R.id.et_phone, phone)
        type(login, R.id.et_pwd, "abc123")
        tap(login, R.id.tv_login)
        Host.waitUntil { login.isFinishing }
        // The id stored on login must be the one the server gave the new driver.
        assertEquals(driver["id"].asString, MMKV.defaultMMKV().decodeString("userId"))
    }
}
