/*
 * Walks the account screens of driver 1001, each reached from home: wallet and its records, bank
 * card, trade password, bound phone, feedback and profile. Instead of a sign-in call, the app is
 * pointed at the stub server and the user id is written to MMKV; home then loads the driver
 * detail, and the test waits until the bound phone it stores appears. Screens are opened by a
 * click on their parent and followed, results are returned by hand through back, and SMS codes are
 * read from the stub. Changes are then checked both on screen and in the driver record the server
 * keeps.
 */
package com.lantenex.jxycdriver.ui.user

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.encrypt
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import com.lantenex.jxycdriver.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.LocalDate

/** Wallet, bank card, trade password, bound phone, feedback and profile, each reached from home (driver 1001). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Created in setUp and stopped directly in tearDown for every test.
     */
    private lateinit var server: StubServer
    /**
     * The bound phone of driver 1001 in the stub; SMS codes and driver lookups are keyed by it.
     */
    private val phone = "13800000002"

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    /** Home after login; its driver detail stores the bound phone. */
    private fun home(): MainActivity {
        // The user id must be stored before home is built, so that home loads this driver's
        // detail.
        MMKV.defaultMMKV().encode("userId", "1001")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home is only returned once the driver detail has stored the expected phone, so later
        // screens find the login complete.
        Host.waitUntil { MMKV.defaultMMKV().decodeString("userPhone") == phone }
        return home
    }

    private fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): T {
        from.findViewById<View>(id).performClick()
        return Host.follow(from, type).get()
    }

    /** Hands [child]'s result to [parent], as the system does when the child finishes. */
    private fun back(parent: Activity, child: Activity) {
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun rows(a: Activity) = Host.screenTexts(a)

    private fun enterCode(a: Activity) {
        click(a, R.id.tv_get_code)
        // Waits for both the code recorded by the stub and the success toast, so the !! below
        // cannot fail.
        Host.waitUntil { server.lastSmsCode(phone) != null && Host.latestToast() == "发送成功" }
        type(a, R.id.et_code, server.lastSmsCode(phone)!!)
    }

    @Test
    fun walletFiguresIncomeAndWithdraw() {
        // With a stored card, the wallet's withdraw action opens the withdraw screen; the
        // card-binding test, which stores none, gets the bind screen from the same button.
        MMKV.defaultMMKV().encode("bankCard", "NjIyMjAyMTIzNDU2Nzg5MDEyMw==") // a card bound before
        val home = home()
        val wallet = open(home, R.id.tv_wallet, MyWalletActivity::class.java)
        Host.waitUntil { text(wallet, R.id.tv_balance) == "¥256.50" }
        // Balance 256.50 is later reduced by the 100 withdrawn here, giving the 156.50 checked on
        // reopening the wallet.
        assertEquals("历史总收入¥54.50，因取消订单等原因扣款¥5.00", text(wallet, R.id.tv_balance_detail))
        val income = open(wallet, R.id.tv_income_detail, IncomeDetailActivity::class.java)
        Host.waitUntil { "订单收入 JX2990" in rows(income) }
        assertTrue(rows(income).containsAll(listOf("¥54.50", "订单收入 JX3001", "¥23.5")))

        val withdraw = open(wallet, R.id.tv_withdraw, WithdrawActivity::class.java)
        Host.waitUntil { text(withdraw, R.id.tv_balance) == "可提现余额¥256.50" }
        type(withdraw, R.id.et_money, "100")
        type(withdraw, R.id.et_pwd, "111111")
        click(withdraw, R.id.tv_withdraw)
        // A wrong trade password is refused with a toast, and no success screen starts.
        Host.waitUntil { Host.latestToast() == "交易密码错误" }
        type(withdraw, R.id.et_pwd, "123456")
        click(withdraw, R.id.tv_withdraw)
        Host.waitUntil { shadowOf(withdraw).peekNextStartedActivity() != null }
        val done = Host.follow(withdraw, WithdrawSuccessActivity::class.java).get()
        click(done, R.id.tv_back_wallet)
        back(withdraw, done)
        // Returning from the success screen finishes the withdraw screen too.
        assertTrue(withdraw.isFinishing)

        val wallet2 = open(home, R.id.tv_wallet, MyWalletActivity::class.java)
        Host.waitUntil { text(wallet2, R.id.tv_balance) == "¥156.50" }
        val records = open(wallet2, R.id.tv_settlement_records, SettlementRecordsActivity::class.java)
        Host.waitUntil { "待审核" in rows(records) }
        val texts = rows(records) // newest first; a row shows state, time, money
        // Texts are located relative to the records heading: newest row state at +1, its money at
        // +3 after the time at +2, and the next row's state at +4.
        assertEquals(listOf("待审核", "¥100.00", "已拒绝"), listOf(1, 3, 4).map { texts[texts.indexOf("结算记录") + it] })
    }

    @Test
    fun deductionsFilteredByDate() {
        val wallet = open(home(), R.id.tv_wallet, MyWalletActivity::class.java)
        val deduct = open(wallet, R.id.tv_deduct_money_detail, DeductMoneyDetailActivity::class.java)
        Host.waitUntil { "取消订单扣款 JX3003" in rows(deduct) }
        // filter opens the date dialog tagged "sttd", sets each given day and confirms it, or
        // cancels the picker for null, leaving that bound shown as unlimited.
        fun filter(begin: LocalDate?, end: LocalDate?) {
            deduct.findViewById<TextView>(R.id.tv_right).performClick()
            Host.waitUntil { deduct.supportFragmentManager.findFragmentByTag("sttd") != null }
            val dialog = (deduct.supportFragmentManager.findFragmentByTag("sttd") as DialogFragment).view!!
            for ((id, day) in listOf(R.id.tv_begin to begin, R.id.tv_end to end)) {
                dialog.findViewById<View>(id).performClick()
                val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
                // DatePickerDialog months count from 0, so the LocalDate month is reduced by 1.
                if (day != null) picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
                picker.getButton(if (day != null) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                // Idling the main looper runs the picker's listener before the label is checked.
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(begin?.toString() ?: "不限", dialog.findViewById<TextView>(R.id.tv_begin).text.toString())
            dialog.findViewById<View>(R.id.tv_sure).performClick()
        }
        val today = LocalDate.now()
        // Starting the range yesterday hides the JX3003 deduction; ending it two days ago shows it
        // again, so that record is at least two days old.
        filter(today.minusDays(1), null)
        Host.waitUntil { "暂无明细" in rows(deduct) }
        assertFalse("取消订单扣款 JX3003" in rows(deduct))
        filter(null, today.minusDays(2))
        Host.waitUntil { "取消订单扣款 JX3003" in rows(deduct) }
    }

    @Test
    fun bindsACardThroughTheTradePasswordStep() {
        val wallet = open(home(), R.id.tv_wallet, MyWalletActivity::class.java)
        val bind = open(wallet, R.id.tv_withdraw, BindBankCardActivity::class.java)
        // The step indicator starts on card binding, with the password step not yet selected.
        assertTrue(bind.findViewById<View>(R.id.tv_bind_card).isSelected)
        assertFalse(bind.findViewById<View>(R.id.tv_set_trade_pwd).isSelected)
        type(bind, R.id.et_name, "王小明")
        type(bind, R.id.et_id_card, "450102198501011001")
        type(bind, R.id.et_bank_card, "6222021234567890123")
        type(bind, R.id.et_bank_name, "工商")
        click(bind, R.id.tv_next)
        // A two-character bank name is rejected before the next step opens.
        assertEquals("请输入正确的银行名称", Host.latestToast())
        type(bind, R.id.et_bank_name, "工商银行")
        click(bind, R.id.tv_next)
        val pwd = Host.follow(bind, SetTradePwdActivity::class.java).get()
        type(pwd, R.id.et_code, "654321")
        assertEquals("请再次填写以确认", text(pwd, R.id.tv_tip))
        // A second entry that differs from the first is rejected and finishing stays disabled
        // until the entries match.
        type(pwd, R.id.et_code, "111111")
        assertEquals("两次密码不一致，请重新输入", Host.latestToast())
        assertFalse(pwd.findViewById<View>(R.id.tv_finish).isEnabled)
        type(pwd, R.id.et_code, "654321")
        click(pwd, R.id.tv_finish)
        Host.waitUntil { shadowOf(pwd).peekNextStartedActivity() != null }
        val driver = server.driverByPhone(phone)
        assertEquals("6222021234567890123", driver.get("cardNo").asString)
        assertEquals("王小明", driver.get("ownerName").asString)
        // The server stores the trade password as encrypt of the entered digits, so it is compared
        // through the same function.
        assertEquals(encrypt("654321"), driver.get("payPwd").asString)

        val finish = Host.follow(pwd, FinishSettingActivity::class.java).get()
        click(finish, R.id.tv_withdraw)
        assertEquals(WithdrawActivity::class.java.name, shadowOf(finish).nextStartedActivity.component?.className)
        back(pwd, finish)
        back(bind, pwd)
        assertTrue(bind.isFinishing)
        val withdraw = open(wallet, R.id.tv_withdraw, WithdrawActivity::class.java)
        type(withdraw, R.id.et_money, "6.5")
        type(withdraw, R.id.et_pwd, "654321")
        click(withdraw, R.id.tv_withdraw)
        Host.waitUntil { shadowOf(withdraw).peekNextStartedActivity() != null }
        // Worked figure: 256.50 − 6.5 = 250.0 remains after the withdrawal made with the new
        // password.
        assertEquals(250.0, server.driverByPhone(phone).get("balance").asDouble, 0.001)
    }

    @Test
    fun changesTheCardAfterTheSmsCheck() {
        val card = open(home(), R.id.tv_bank_card, MyBankCardActivity::class.java)
        val valid = open(card, R.id.tv_change_card, ValidPhoneActivity::class.java)
        // The bound phone is shown masked with the country code in front.
        assertEquals("+86 138****0002", text(valid, R.id.tv_phone))
        enterCode(valid)
        click(valid, R.id.tv_next)
        val change = Host.follow(valid, ChangeBankCardActivity::class.java).get()
        type(change, R.id.et_name, "王小明")
        type(change, R.id.et_id_card, "450102198501011001")
        type(change, R.id.et_bank_card, "6222021234567890123")
        type(change, R.id.et_bank_name, "工商银行")
        click(change, R.id.tv_next)
        Host.waitUntil { change.isFinishing }
        back(valid, change)
        back(card, valid)
        // The card screen refreshes from the returned result: the holder name keeps only its last
        // character and the card number only its last four digits.
        assertEquals(listOf("工商银行", "**明", "**** **** **** 0123"),
                listOf(R.id.tv_bank_name, R.id.tv_name, R.id.tv_bank_card).map { text(card, it) })
        assertEquals("6222021234567890123", server.driverByPhone(phone).get("cardNo").asString)
    }

    @Test
    fun resetsTheTradePasswordWithTheSmsCode() {
        MMKV.defaultMMKV().encode("bankCard", "NjIyMjAyMTIzNDU2Nzg5MDEyMw==")
        val wallet = open(home(), R.id.tv_wallet, MyWalletActivity::class.java)
        val withdraw = open(wallet, R.id.tv_withdraw, WithdrawActivity::class.java)
        val valid = open(withdraw, R.id.tv_forget_pwd, ValidPhoneActivity::class.java)
        enterCode(valid)
        click(valid, R.id.tv_next)
        val reset = Host.follow(valid, ResetTradePwdActivity::class.java).get()
        type(reset, R.id.et_code, "222222")
        // The same code is typed twice, once as the entry and once as the confirmation.
        type(reset, R.id.et_code, "222222")
        click(reset, R.id.tv_finish)
        Host.waitUntil { reset.isFinishing }
        assertEquals("交易密码修改成功", Host.latestToast())
        assertEquals(encrypt("222222"), server.driverByPhone(phone).get("payPwd").asString)
        back(valid, reset)
        assertTrue(valid.isFinishing)
    }

    @Test
    fun changesTheBoundPhoneWithTheSmsCode() {
        val my = open(home(), R.id.tv_phone, MyPhoneActivity::class.java)
        assertEquals("当前绑定手机号：+86 138****0002", text(my, R.id.tv_phone))
        click(my, R.id.tv_change_phone)
        Host.waitUntil { my.supportFragmentManager.findFragmentByTag("cbp") != null }
        val dialog = (my.supportFragmentManager.findFragmentByTag("cbp") as DialogFragment).view!!
        val newPhone = "13900000009"
        dialog.findViewById<EditText>(R.id.et_phone).setText(newPhone)
        dialog.findViewById<View>(R.id.tv_get_code).performClick()
        Host.waitUntil { Host.latestToast() == "发送成功" }
        dialog.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(newPhone))
        dialog.findViewById<View>(R.id.tv_change_phone).performClick()
        // The new number is shown masked once the change has gone through.
        Host.waitUntil { text(my, R.id.tv_phone) == "当前绑定手机号：+86 139****0009" }
        assertEquals("手机号更新成功", Host.latestToast())
        // The new phone now resolves to driver 1001 on the server, proving the binding moved.
        assertEquals("1001", server.driverByPhone(newPhone).get("id").asString)
    }

    @Test
    fun sendsFeedback() {
        val feedback = open(home(), R.id.tv_feedback, FeedBackActivity::class.java)
        // An empty submission is refused with an encouraging toast.
        click(feedback, R.id.tv_commit)
        assertEquals("我们的进步离不开您的每一个建议，期待你的心声！", Host.latestToast())
        type(feedback, R.id.et_content, "车很干净abc")
        assertEquals("已输入5字", text(feedback, R.id.tv_count))
        click(feedback, R.id.tv_commit)
        Host.waitUntil { feedback.isFinishing }
        assertEquals("感谢你的反馈，我们将及时处理！", Host.latestToast())
    }

    @Test
    fun showsTheProfileWithEvaluations() {
        val info = open(home(), R.id.tv_user_info, UserInfoActivity::class.java)
        Host.waitUntil { text(info, R.id.tv_name) == "王师傅" && "师傅很准时" in rows(info) }
        assertEquals("桂A12345 大众朗逸", text(info, R.id.tv_car_info))
        assertEquals("南宁捷行出行有限公司", text(info, R.id.tv_company))
        assertEquals("256.50", text(info, R.id.tv_balance))
        // The evaluations adapter holds exactly 2 items, matching the count shown in the profile.
        assertTrue(rows(info).containsAll(listOf("2", "33.3%", "准时", "车内整洁", "服务热情")))
        assertEquals(2, info.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount)
    }
}
