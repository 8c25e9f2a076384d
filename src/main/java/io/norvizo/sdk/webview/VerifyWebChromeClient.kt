/*
 * Answers the page's media permission requests from the app's own runtime permissions, and copies
 * page console output to logcat under "Verify Dev Console".
 */
package io.norvizo.sdk.webview

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.activity.ComponentActivity

internal class VerifyWebChromeClient(
    private val activity: ComponentActivity
) : WebChromeClient() {
    private val permissions: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.NFC
    )

    override fun onPermissionRequest(request: PermissionRequest) {
        // The page gets every resource it asked for only when the app holds both CAMERA and NFC;
        // otherwise the whole request is denied.
        val granted = permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d("Verify Dev Console", consoleMessage.message())
        return super.onConsoleMessage(consoleMessage)
    }
}
