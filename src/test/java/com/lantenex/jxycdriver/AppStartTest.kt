/*
 * Robolectric tests of the launch path against a StubServer. With no stored user, the splash ends
 * in LoginActivity after the settings request; with a stored userId, it ends in FaceAuthActivity.
 */
package com.lantenex.jxycdriver

import com.lantenex.jxycdriver.application.MApplication
import com.lantenex.jxycdriver.ui.LauncherActivity
import com.lantenex.jxycdriver.ui.user.FaceAuthActivity
import com.lantenex.jxycdriver.ui.user.LoginActivity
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

/**
 * The start job, as a phone runs it: splash, app settings request, then login or face check.
 * Also the README's start command (`-Dtest=AppStartTest`): it prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.startServer()
        Host.pointAppAt(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun splashAsksSettingsThenOpensLoginWithoutStoredUser() {
        // Cleared first, so the wait below passes only once the splash sets the flag again.
        MApplication.setAuthOpen(false)
        val splash = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        println("[splash] " + Host.screenTexts(splash))
        Host.waitUntil { MApplication.authOpen }
        // follow then requires the intent the splash left behind to be for LoginActivity.
        Host.waitUntil(6000) { splash.isFinishing }
        val login = Host.follow(splash, LoginActivity::class.java).get()
        // App settings may still be arriving when login opens, so the test waits for them before
        // printing.
        Host.waitUntil { MApplication.instance.appSettings.isNotEmpty() }
        println("[login] " + Host.screenTexts(login))
        assertTrue(Host.screenTexts(login).contains("登录"))
    }

    @Test
    fun splashOpensFaceCheckForStoredUser() {
        // A stored userId is what sends the splash to the face check instead of login.
        MMKV.defaultMMKV().encode("userId", "1001")
        val splash = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Host.waitUntil(6000) { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(FaceAuthActivity::class.java.name, next.component?.className)
    }
}
