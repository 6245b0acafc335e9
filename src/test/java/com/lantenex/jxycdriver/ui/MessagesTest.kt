/*
 * Drives the message centre under Robolectric against a fresh StubServer. Each test opens it as
 * driver 1003 by storing the MMKV userId, building home, tapping the messages entry and following
 * the activity home starts. Notice tests check both the screen and the server's records. Chat
 * tests seed the shared RongIM instance, open ConversationActivity, and hand activity results back
 * with receiveResult so the chat's plugins send messages. setUp has to run first: it starts the
 * server, points the app at it, and clears the RongIM state that outlives a single test.
 */
package com.lantenex.jxycdriver.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.callback.toRequestBody
import com.lantenex.jxycdriver.endpoints.ApiEndpoints
import com.lantenex.jxycdriver.ui.express_car.ChatMapActivity
import com.lantenex.jxycdriver.ui.user.NoticeDetailActivity
import com.lantenex.jxycdriver.ui.user.conversation.ConversationActivity
import com.lantenex.jxycdriver.ui.user.conversation.UserConversationListFragment
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import io.rong.imlib.model.UserInfo
import io.rong.message.FileMessage
import io.rong.message.ImageMessage
import io.rong.message.LocationMessage
import io.rong.message.TextMessage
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
import java.net.URL

/** The message centre, opened from home as driver 1003 (phone 13800000001). */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Created in setUp and stopped in tearDown, so every test starts from the server's seeded
     * data.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        // Must come before any activity is built, or the screens' first requests would go
        // elsewhere.
        Host.pointAppAt(server)
        // The Rong stand-in lives as long as the test JVM: keep only this test's app module and no conversations.
        RongExtensionManager.getInstance().run { extensionModules.dropLast(1).forEach { unregisterExtensionModule(it) } }
        // With the extension modules trimmed above, the chat test's conversation list holds only
        // what that test sends, so its first row is the one it opened.
        RongIM.getInstance().clearConversations(null, PRIVATE)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The userId is written before home is built, so the screens opened below act for driver 1003.
     */
    private fun messageCenter(): MessageCenterActivity {
        MMKV.defaultMMKV().encode("userId", "1003")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.findText(home, "消息").performClick()
        return Host.follow(home, MessageCenterActivity::class.java).get()
    }

    private fun noticeRow(center: Activity, title: String): View {
        // Notices load after the screen opens, so this waits for the title to appear. It returns
        // the title's parent, which the tests click as the whole row.
        Host.waitUntil { title in Host.screenTexts(center) }
        return Host.findText(center, title).parent as View
    }

    @Test
    fun readingANoticeMarksItReadAndOpensItsPage() {
        val center = messageCenter()
        noticeRow(center, "平台公告：春运安全出行").performClick()
        // The detail screen is started only after the tap is handled, so by then the server must
        // list notice 4201 among this driver's readIds.
        Host.waitUntil { shadowOf(center).peekNextStartedActivity() != null }
        assertTrue(server.driverByPhone("13800000001").getAsJsonArray("readIds").toString().contains("4201"))

        val detail = Host.follow(center, NoticeDetailActivity::class.java).get()
        assertEquals("平台公告：春运安全出行", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        val url = shadowOf(detail.findViewById<WebView>(R.id.mBaseWebView)).lastLoadedUrl
        // The page address is the server's base URL plus notice/4201, and the next line fetches it
        // to check that the stub really serves the notice body.
        assertEquals(server.baseUrl() + "notice/4201", url)
        assertTrue(URL(url).readText().contains("春运期间请各位司机注意行车安全"))
    }

    @Test
    fun clearingNoticesAfterConfirmEmptiesTheList() {
        val center = messageCenter()
        noticeRow(center, "平台公告：春运安全出行")
        center.findViewById<View>(R.id.tv_clear).performClick()
        // The clear button only opens a confirmation dialog, and nothing is cleared until its
        // positive button is pressed.
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { Host.latestToast() == "清除成功" }
        Host.findText(center, "您当前没有公告消息")

        // Queries the list straight through the app's ApiEndpoints for driver 1003, which shows
        // the server emptied it and not just the screen.
        val list = ApiEndpoints.apiService.post("driver/message/list", mapOf("driverId" to "1003").toRequestBody())
                .blockingFirst().string()
        assertEquals(0, JsonParser().parse(list).asJsonObject.getAsJsonArray("data").size())
    }

    @Test
    fun aChatOpensFromTheListAndSendsALocationAndAPicture() {
        // Caching the user info lets the list and the chat title show the name rather than the id.
        // Sending one text message creates the conversation the list then shows.
        RongIM.getInstance().refreshUserInfoCache(UserInfo("u5001", "张先生", null))
        RongIM.getInstance().sendMessage(PRIVATE, "u5001", TextMessage.obtain("师傅您好"))
        // The map picker reads this position, which is why the sent location is checked against
        // latitude 22.82.
        Host.placeDeviceAt(22.82, 108.32)
        val center = messageCenter()
        // Page 1 of the pager holds the conversation list fragment, whose root view is the
        // ListView.
        center.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        val list = center.supportFragmentManager.fragments.filterIsInstance<UserConversationListFragment>()[0].view as ListView
        Host.waitUntil { "张先生" in Host.screenTexts(center) }
        // Clicks the first row, which is the only conversation after setUp cleared the others.
        list.performItemClick(list.getChildAt(0), 0, 0)

        Host.waitUntil { shadowOf(center).peekNextStartedActivity() != null }
        val open = shadowOf(center).nextStartedActivity
        // The intent is resolved through the package manager instead of reading its component, so
        // the check also holds when the intent names no class.
        assertEquals(ConversationActivity::class.java.name, center.packageManager.resolveActivity(open, 0).activityInfo.name)
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, open).setup().get()
        assertEquals("张先生", chat.findViewById<TextView>(R.id.tv_title).text.toString())

        // The location plugin starts ChatMapActivity for a result, and that result is passed back
        // by hand below.
        Host.findText(chat, "定位").performClick()
        val mapIntent = shadowOf(chat).nextStartedActivity
        val map = Robolectric.buildActivity(ChatMapActivity::class.java, mapIntent).setup().get()
        // The address line fills in after the position lookup, so the test waits for it before
        // pressing send.
        Host.waitUntil { map.findViewById<TextView>(R.id.tv_address).text.toString() == "未知位置" }
        Host.findText(map, "发送").performClick()
        Host.waitUntil { map.isFinishing }
        // Activities built separately by Robolectric do not deliver results to each other, so the
        // map's result code and intent are handed to the chat here.
        shadowOf(chat).receiveResult(mapIntent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        // The newest message in the conversation is the location just sent from the map result.
        val location = RongIM.getInstance().getMessages(PRIVATE, "u5001").last().content as LocationMessage
        assertEquals(22.82, location.lat, 1e-6)
        assertEquals("未知位置", location.poi)

        Host.findText(chat, "图片").performClick()
        val pick = shadowOf(chat).nextStartedActivity
        val picture = Uri.parse("file:///sdcard/DCIM/car.jpg")
        // A RESULT_OK carrying a file Uri stands for a picked picture, and the chat sends it with
        // that Uri as its local source.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(picture, (RongIM.getInstance().getMessages(PRIVATE, "u5001").last().content as ImageMessage).localUri)
    }

    @Test
    fun aFileGoesOutThroughTheChatsFilePlugin() {
        val app = RuntimeEnvironment.getApplication()
        // The conversation is started from the application context, so its intent is read from the
        // application's shadow.
        RongIM.getInstance().startConversation(app, PRIVATE, "u5002", "李女士", null)
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        Host.findText(chat, "文件").performClick()
        val pick = shadowOf(chat).nextStartedActivity
        // The file plugin asks the system for any content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val file = Uri.parse("file:///sdcard/Download/trip.pdf")
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(file, (RongIM.getInstance().getMessages(PRIVATE, "u5002").last().content as FileMessage).localPath)
        // The list row shows the sent file's name, so the message also reaches the screen.
        Host.waitUntil { "[文件] trip.pdf" in Host.screenTexts(chat) }
    }
}
