/*
 * Tests FaceAuthActivity's start-up in Robolectric. With camera and phone-state permissions
 * granted, activation is refused and a tappable error offers retries, while the password-login
 * link starts LoginActivity for a result with type 1 and finishes the face screen. With no
 * permission granted, the screen closes with a toast.
 */
package com.lantenex.jxycdriver.ui.user

import android.Manifest
import android.view.View
import android.widget.TextView
import com.lantenex.jxycdriver.Host
import com.lantenex.jxycdriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceAuthTest {

    @Test
    fun refusedActivationOffersRetryAndPasswordLoginGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        val face = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()
        val error = face.findViewById<TextView>(R.id.tv_error_msg)
        Host.waitUntil { error.visibility == View.VISIBLE }
        assertEquals("人脸识别激活失败，点击重试", error.text.toString())

        error.performClick() // retries the activation, which the licence stand-in refuses again
        // A retry hides the error at once, and the wait after it needs the error shown again, so
        // each tap makes a fresh attempt.
        assertEquals(View.GONE, error.visibility)
        Host.waitUntil { error.visibility == View.VISIBLE }

        Host.findText(face, "密码登录").performClick()
        val login = shadowOf(face).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        // getIntExtra falls back to 0 here, so reading 1 proves the extra was set.
        assertEquals(1, login.intent.getIntExtra("type", 0))
        assertTrue(face.isFinishing)
    }

    @Test
    fun refusedPermissionsCloseTheScreen() {
        // Nothing is granted in this test, so the activity sees both permissions refused.
        val face = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()
        Host.waitUntil { face.isFinishing }
        assertEquals("请先开启运行必须的权限", Host.latestToast())
    }
}
