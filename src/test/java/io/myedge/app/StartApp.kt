package io.myedge.app

import io.norvizo.sdk.activity.VerifyActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start command: launches the app under Robolectric, calls callKyc with the session
// id given as -DsessionId as Dart would, then opens the screen that MainActivity started.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = startApp()
        println("callKyc replied: " + app.send("io.myedge.app/kyc_native", listOf("callKyc", System.getProperty("sessionId"))))
        val screen = Robolectric.buildActivity(VerifyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        println("VerifyActivity loads: " + shadowOf(screen.webview).lastLoadedUrl)
    }
}
