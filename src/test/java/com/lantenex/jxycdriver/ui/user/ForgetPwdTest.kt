/*
 * Checks the password reset from the login screen against a StubServer that each test starts,
 * points the app at and stops. The test asks for an SMS code for the phone, reads the issued code
 * back from the server, and taps confirm three times. With no code it is refused at once; with a
 * wrong code it is refused and the screen stays open; with the issued code the screen finishes.
 * Logging in on the same LoginActivity must then fail with the old password and succeed with
 * 654321.
 */
package com.lantenex.jxycdriver.ui.user

import android.widget.EditText
import android.widget.TextView
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ForgetPwdTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun onlyTheIssuedCodeSetsTheNewPassword() {
        val phone = "13800000002"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.tv_forget_pwd).performClick()
        val forget = Host.follow(login, ForgetPwdPhoneActivity::class.java).get()
        fun type(id: Int, text: String) = forget.findViewById<EditText>(id).setText(text)
        val sure = forget.findViewById<TextView>(R.id.tv_sure)
        type(R.id.et_phone, phone)
        forget.findViewById<TextView>(R.id.tv_get_code).performClick()
        Host.waitUntil { server.lastSmsCode(phone) != null && Host.latestToast() == "发送成功" }
        val code = server.lastSmsCode(phone)!!
        type(R.id.et_pwd, "654321")

        sure.performClick()
        assertEquals("请输入验证码", Host.latestToast())
        // This picks a wrong code that cannot match: an issued 000000 gives 111111, and any other
        // issued code gives 000000.
        type(R.id.et_code, if (code == "000000") "111111" else "000000")
        sure.performClick()
        Host.waitUntil { Host.latestToast() == "验证码错误" }
        assertFalse(forget.isFinishing)
        type(R.id.et_code, code)
        sure.performClick()
        Host.waitUntil { forget.isFinishing }

        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        // 123456 is the password LoginTest logs this phone in with; after the reset it must be
        // refused.
        login.findViewById<EditText>(R.id.et_pwd).setText("123456")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        Host.waitUntil { Host.latestToast() == "密码错误" }
        login.findViewById<EditText>(R.id.et_pwd).setText("654321")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        Host.waitUntil { login.isFinishing }
    }
}
