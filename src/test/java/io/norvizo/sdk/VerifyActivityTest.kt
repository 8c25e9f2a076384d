/*
 * Opens VerifyActivity the way MainActivity's callKyc starts it and acts as the page through the
 * web view's bridge. The tests check that the bridge can end the screen, and that NFC start,
 * availability, transmit and stop reach the adapter and the tag. They also check that permission
 * answers reach both the page and the web view's own permission requests, and that a tag lost
 * while connecting reads as disconnected. Tests that turn on warning logs set the shared
 * Verify.logType back to NONE at the end.
 */
package io.norvizo.sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.provider.Settings
import android.webkit.PermissionRequest
import io.myedge.app.openVerifyScreen
import io.myedge.app.page
import io.myedge.app.told
import io.myedge.app.webview
import io.norvizo.sdk.core.Verify
import io.norvizo.sdk.logger.LogType
import io.norvizo.sdk.logger.WarningLog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class VerifyActivityTest {
    @Test
    fun loadsTheSessionAndTheBridgeEndsTheScreen() {
        // A new screen is opened for each method, since each method ends the screen it is called
        // on.
        for (method in listOf("finish", "close")) {
            val screen = openVerifyScreen("session-1").get()
            // Without a tier or documents, the URL carries only session, language and platform.
            assertEquals("${Verify.BASE_URL}?session_id=session-1&lang=en&platform=android", shadowOf(screen.webview).lastLoadedUrl)
            screen.webview.page(method)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun nfcThroughTheBridge() {
        Verify.logType = LogType.WARNING
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both the NFC hardware and the system feature are set, so the screen finds an adapter.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = openVerifyScreen("session-1")
        val screen = controller.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(screen))
        adapter.setEnabled(true)
        screen.webview.page("nfcStart")
        // While NFC is on, nfcStart enables the adapter for this activity.
        assertEquals(screen, adapter.enabledActivity)
        screen.webview.page("isNFCAvailable")
        assertEquals("window.__verify_android_nfc_available(true)", screen.webview.told())
        // No tag yet: the page hears there is none.
        screen.webview.page("nfcTransmit", "AKQEAA==", 0)
        assertEquals("window.__verify_android_tag_disconnected()", screen.webview.told())

        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0)
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        assertEquals("window.__verify_android_tag_connected()", screen.webview.told())
        // The IsoDep is read from private fields by reflection, so the test can script its next
        // response.
        val isoDep = screen.webview.field("nfcService").field("nfc") as IsoDep
        shadowOf(isoDep).setNextTransceiveResponse(byteArrayOf(0x90.toByte(), 0))
        screen.webview.page("nfcTransmit", "AKQEAA==", 10)
        // The scripted response reaches the page through its rapdu callback.
        assertEquals("window.__verify_android_rapdu('kAA=')", screen.webview.told())
        // A tag that no longer answers is gone.
        screen.webview.page("nfcTransmit", "AKQEAA==", 20)
        assertEquals("window.__verify_android_tag_disconnected()", screen.webview.told())
        screen.webview.page("nfcStop")
        // nfcStop disables the adapter for the same activity.
        assertEquals(screen, adapter.disabledActivity)

        adapter.setEnabled(false)
        screen.webview.page("nfcStart")
        // With NFC off, nfcStart opens the wireless settings instead of enabling the adapter.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.webview.page("isNFCAvailable")
        assertEquals("window.__verify_android_nfc_available(false)", screen.webview.told())
        // The unavailable adapter is also logged as a warning.
        assertEquals(WarningLog.nfcIsNotAvailable.message, ShadowLog.getLogsForTag("Verify SDK").last().msg)
        Verify.logType = LogType.NONE
    }

    @Test
    fun permissionsReachThePage() {
        Verify.logType = LogType.WARNING
        val screen = openVerifyScreen("session-1").get()
        // The camera prompt asks for the camera and NFC together.
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.NFC)
        var granted: Boolean? = null
        // Records whether the web view grants or denies the page's video capture request.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(Verify.BASE_URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = true }
            override fun deny() { granted = false }
        }

        screen.webview.page("cameraRequestPermission")
        val permissions = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(asked, permissions.requestedPermissions)
        // Camera denied with NFC granted still tells the page false and logs the camera warning.
        screen.onRequestPermissionsResult(permissions.requestCode, asked,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("window.__verify_android_camera_permission(false)", screen.webview.told())
        assertEquals(WarningLog.cameraPermissionNotGranted.message, ShadowLog.getLogsForTag("Verify SDK").last().msg)
        screen.webview.webChromeClient!!.onPermissionRequest(request)
        // While the camera is not granted, the web view denies the page's capture request.
        assertEquals(false, granted)

        shadowOf(screen).grantPermissions(*asked)
        screen.webview.page("cameraRequestPermission")
        // With both already granted, the page hears true without the test supplying a permission
        // result.
        assertEquals("window.__verify_android_camera_permission(true)", screen.webview.told())
        screen.webview.webChromeClient!!.onPermissionRequest(request)
        assertEquals(true, granted)
        Verify.logType = LogType.NONE
    }

    /**
     * Its connect throws TagLostException, so a card seems taken away before the connection is
     * made.
     */
    @Implements(IsoDep::class)
    class LostIsoDep : ShadowIsoDep() {
        @Implementation
        override fun connect(): Unit = throw TagLostException()
    }

    @Test
    @Config(shadows = [LostIsoDep::class])
    fun aCardTakenAwayWhileConnectingIsGone() {
        val controller = openVerifyScreen("session-1")
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0)
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        // The page hears disconnected instead of connected.
        assertEquals("window.__verify_android_tag_disconnected()", controller.get().webview.told())
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private fun Any.field(name: String): Any =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
