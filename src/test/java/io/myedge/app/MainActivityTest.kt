/*
 * Sends the native channel's calls the way Dart would and checks what MainActivity starts. callKyc
 * with a session id replies "success" and starts VerifyActivity with that session id and English
 * as the lang extra. Any other method replies null and starts nothing.
 */
package io.myedge.app

import io.norvizo.sdk.activity.VerifyActivity
import io.norvizo.sdk.core.VerifyLang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "io.myedge.app/kyc_native"

    @Test
    fun callKycOpensTheVerificationScreen() {
        val app = startApp()
        assertEquals(listOf("success"), app.send(channel, listOf("callKyc", "session-1")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VerifyActivity::class.java.name, intent.component!!.className)
        assertEquals("session-1", intent.getStringExtra("sessionId"))
        assertEquals(VerifyLang.ENGLISH, intent.getSerializableExtra("lang"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        val app = startApp()
        // A null reply is what the channel returns for a method it does not implement.
        assertNull(app.send(channel, listOf("scan", null)))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
