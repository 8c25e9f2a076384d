/*
 * Tests the SDK's parts outside VerifyActivity. The Compose test hosts VerifyView in a plain
 * activity and checks the URL it loads. It then drives the page bridge, delivers a tag intent and
 * a permission result after a recomposition, and checks what the page is told. The log test steps
 * Verify.logType through each level and checks which logs come out, and the last test checks how
 * VerifyLang codes are matched. Verify.logType is global, so it is set back to NONE.
 */
package io.norvizo.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.myedge.app.page
import io.myedge.app.told
import io.norvizo.sdk.compose.VerifyView
import io.norvizo.sdk.core.Verify
import io.norvizo.sdk.core.VerifyLang
import io.norvizo.sdk.logger.DebugLog
import io.norvizo.sdk.logger.ErrorLog
import io.norvizo.sdk.logger.LogType
import io.norvizo.sdk.logger.WarningLog
import io.norvizo.sdk.logger.devLog
import io.norvizo.sdk.logger.logDebug
import io.norvizo.sdk.logger.logError
import io.norvizo.sdk.logger.logWarning
import io.norvizo.sdk.webview.VerifyWebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    /**
     * Searches the view tree depth first and returns the first WebView, or null when there is
     * none.
     */
    private fun View.webview(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webview() } }

    @Test
    fun verifyViewRunsTheSessionInCompose() {
        var ready = false
        var finished = false
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        var tier by mutableStateOf("basic")
        activity.setContent {
            VerifyView("session-2", VerifyLang.FRENCH, tier, mapOf("doc" to listOf("id", "a&b")), { ready = true }, { finished = true })
        }
        val webview = activity.window.decorView.webview()!!
        // Each document entry becomes its own doc parameter with & escaped, so "a&b" loads as
        // doc=a%26b; platform comes last.
        assertEquals("${Verify.BASE_URL}?session_id=session-2&lang=fr&tier=basic&doc=id&doc=a%26b&platform=android",
            shadowOf(webview).lastLoadedUrl)
        webview.page("ready")
        webview.page("finish")
        assertTrue(ready && finished)

        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0)
        // The tag intent given to the hosting activity reaches the page without VerifyActivity.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        assertEquals("window.__verify_android_tag_connected()", webview.told())

        webview.page("cameraRequestPermission")
        // The view recomposes before the user answers.
        tier = "full"
        // Lets the recomposition run before the permission result arrives; the result must still
        // reach the same web view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val permissions = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("window.__verify_android_camera_permission(true)", webview.told())
    }

    @Test
    fun logTypeGatesTheLogs() {
        for (type in LogType.entries) {
            Verify.logType = type
            ShadowLog.clear()
            logWarning(WarningLog.cameraPermissionNotGranted)
            logError(ErrorLog.nfcIsNotAvailable)
            logDebug(DebugLog("debug"))
            // type.value says how many of warning, error and debug are logged: a value of 2
            // expects WARN and ERROR only, and 0 expects nothing.
            assertEquals(listOf(Log.WARN, Log.ERROR, Log.DEBUG).take(type.value),
                ShadowLog.getLogsForTag("Verify SDK").map { it.type })
        }
        // logType is shared by every test, so it is set back to NONE.
        Verify.logType = LogType.NONE
        // Follows Verify.DEBUG_ENABLED, which is off.
        devLog("trace", "SdkTest")
        assertEquals(listOf<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("Verify [Log] - SdkTest"))
        val client = VerifyWebChromeClient(Robolectric.buildActivity(ComponentActivity::class.java).get())
        client.onConsoleMessage(ConsoleMessage("page says hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // Page console messages are logged even with logType NONE.
        assertEquals("page says hi", ShadowLog.getLogsForTag("Verify Dev Console").single().msg)
    }

    @Test
    fun langIsFoundByItsExactCode() {
        assertEquals(VerifyLang.CHINESE_TRADITIONAL, VerifyLang.from("zh-TW"))
        // Matching is exact: "zh" finds no entry, so from throws.
        assertThrows(NoSuchElementException::class.java) { VerifyLang.from("zh") }
    }
}
