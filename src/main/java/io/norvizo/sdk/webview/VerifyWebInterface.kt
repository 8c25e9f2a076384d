/*
 * Exposes the native methods that the verification page calls through the JavaScript bridge. Each
 * method is logged with devLog and then forwarded to the NFC service or to the host's callbacks.
 * The WebView calls these methods on its own background thread, so onReady and onFinish also run
 * there, not on the main thread.
 */
package io.norvizo.sdk.webview

import android.webkit.JavascriptInterface

import io.norvizo.sdk.logger.devLog

internal class VerifyWebInterface(
    private val nfcService: VerifyNfcService,
    private val onReady: (() -> Unit)? = null,
    private val onFinish: (() -> Unit)? = null,
) {

    @Suppress("UNUSED")
    @JavascriptInterface
    fun ready() {
        devLog("ready", this::class.simpleName)
        onReady?.invoke()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun finish() {
        devLog("finish", this::class.simpleName)
        onFinish?.invoke()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun close() {
        devLog("close", this::class.simpleName)
        // close has the same effect as finish: both invoke onFinish.
        onFinish?.invoke()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun nfcStart() {
        devLog("nfcStart", this::class.simpleName)
        nfcService.onStartNfc()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun nfcStop() {
        devLog("nfcStop", this::class.simpleName)
        nfcService.onDisableNfc()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun nfcTransmit(apdu: String, progress: Int) {
        devLog("nfcTransmit apdu : $apdu   progress: $progress", this::class.simpleName)
        nfcService.transmit(apdu)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun updateStep(step: String, progress: Boolean) {
        devLog("updateStep : $step   progress: $progress", this::class.simpleName)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun cameraRequestPermission() {
        devLog("cameraRequestPermission", this::class.simpleName)
        nfcService.askPermission()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun isNFCAvailable() {
        devLog("isNFCAvailable", this::class.simpleName)
        nfcService.isNFCAvailable()
    }
}
