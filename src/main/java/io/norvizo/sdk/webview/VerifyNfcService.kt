/*
 * Connects the web page's NFC requests to Android's ISO-DEP reader. prepare must run first to look
 * up the default NfcAdapter. onStartNfc then routes tag discoveries to the given PendingIntent,
 * and the host passes each discovered tag back through connectTag. After a connection, transmit
 * decodes each Base64 APDU from the page, sends it, and returns the reply in Base64. Results go
 * back to the page through VerifyWebviewDelegate, and I/O failures are reported as a tag
 * disconnect.
 */
package io.norvizo.sdk.webview

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.provider.Settings
import android.util.Base64

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import io.norvizo.sdk.logger.ErrorLog
import io.norvizo.sdk.logger.WarningLog
import io.norvizo.sdk.logger.logError
import io.norvizo.sdk.logger.logWarning

import java.io.IOException

internal class VerifyNfcService(
    private val activity: ComponentActivity,
    private val nfcPendingIntent: PendingIntent,
    private val webviewDelegate: VerifyWebviewDelegate,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>
) {
    /**
     * Null until prepare runs, and stays null on devices without NFC; then onDisableNfc does
     * nothing and the other methods treat NFC as unavailable.
     */
    private var nfcAdapter: NfcAdapter? = null
    private var nfc: IsoDep? = null
    fun prepare() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        if (nfcAdapter == null) {
            logError(ErrorLog.nfcIsNotAvailable)
        }
    }

    fun onStartNfc() {
        // A missing or switched-off adapter opens the system wireless settings instead of enabling
        // dispatch.
        nfcAdapter?.takeIf { it.isEnabled }?.let {
            it.enableForegroundDispatch(activity, nfcPendingIntent, null, null)
        } ?: showWirelessSettings()
    }

    fun connectTag(tag: Tag) {
        nfc = IsoDep.get(tag)
        nfc?.let {
            // Timeout in milliseconds is raised to at least 10000, so 3000 becomes 10000 while
            // 20000 stays as it is.
            it.timeout = maxOf(it.timeout, 10000)
            try {
                it.connect()
                webviewDelegate.tagConnected()
            } catch (exception: IOException) {
                webviewDelegate.tagDisconnected()
            }
        }
    }

    fun transmit(apdu: String) {
        try {
            val command = Base64.decode(apdu, Base64.DEFAULT)
            // No connected ISO-DEP tag counts as a lost one.
            val result = nfc?.transceive(command) ?: throw IOException("No ISO-DEP tag connected")
            val response = Base64.encodeToString(result, Base64.NO_WRAP)
            webviewDelegate.sendResponseApdu(response)
        } catch (exception: IOException) {
            webviewDelegate.tagDisconnected()
        }
    }

    fun onDisableNfc() {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    private fun showWirelessSettings() {
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        activity.startActivity(intent)
    }

    fun askPermission() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.NFC
            )
        )
    }

    fun isNFCAvailable() {
        val available = nfcAdapter?.isEnabled == true
        webviewDelegate.sendNfcAvailable(available)
        if (!available) {
            logWarning(WarningLog.nfcIsNotAvailable)
        }
    }
}
