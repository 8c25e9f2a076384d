/*
 * Hosts the verification page in a WebView and links it to the device's NFC reader and
 * permissions. The host must call prepare with its activity, a PendingIntent for NFC dispatch and
 * a permission launcher before it calls launch, which installs the JavaScript bridge and loads the
 * session URL. Tags the host receives are passed in through receiveTag. Replies reach the page as
 * calls to window functions that the page defines.
 */
package io.norvizo.sdk.webview

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.nfc.Tag
import android.util.AttributeSet
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import io.norvizo.sdk.core.Verify
import io.norvizo.sdk.core.VerifyLang
import io.norvizo.sdk.logger.devLog

class VerifyWebView : WebView, VerifyWebviewDelegate {
    /**
     * Both are set by prepare; calling launch or receiveTag before prepare throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var client: VerifyWebChromeClient
    private lateinit var nfcService: VerifyNfcService

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        settings.javaScriptEnabled = true
        // Lets page media start playing without a user gesture.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.domStorageEnabled = true
    }

    fun prepare(
        activity: ComponentActivity,
        nfcPendingIntent: PendingIntent,
        permissionLauncher: ActivityResultLauncher<Array<String>>,
    ) {
        client = VerifyWebChromeClient(activity)
        nfcService = VerifyNfcService(activity, nfcPendingIntent, this, permissionLauncher)
        nfcService.prepare()

        webChromeClient = client
    }

    fun launch(
        sessionId: String,
        lang: VerifyLang? = null,
        tier: String? = null,
        queryItems: Map<String, List<String>>? = null,
        onReady: (() -> Unit)? = null,
        onFinish: (() -> Unit)? = null
    ) {
        // The bridge is added before loadUrl because an added object becomes visible to page
        // script only after the next page load; the page reaches it as
        // window.__verify_android_client.
        addJavascriptInterface(
            VerifyWebInterface(
                nfcService = nfcService,
                onReady = onReady,
                onFinish = onFinish
            ),
            "__verify_android_client"
        )
        // sessionId and tier are appended as given. For example, sessionId "abc", FRENCH and tier
        // "t1" give BASE_URL?session_id=abc&lang=fr&tier=t1, followed by any queryItems and then
        // &platform=android.
        var url = StringBuilder("${Verify.BASE_URL}?session_id=$sessionId")

        lang?.let { url.append("&lang=${it.code}") }
        tier?.let { url.append("&tier=${it}") }

        queryItems?.let {
            it.forEach {
                // Each value is appended URL-encoded under its key, e.g. key "k" with
                // listOf("a", "b c") gives "&k=a&k=b%20c".
                it.value.forEach { value -> url.append("&${Uri.encode(it.key)}=${Uri.encode(value)}") }
            }
        }

        url.append("&platform=android")

        devLog(url.toString(), this::class.simpleName)
        loadUrl(url.toString())
    }

    fun receiveTag(tag: Tag) {
        nfcService.connectTag(tag)
    }

    override fun tagConnected() {
        // Calls can come from the bridge's background thread, so each one is posted to the view's
        // UI thread before evaluateJavascript runs.
        post {
            evaluateJavascript("window.__verify_android_tag_connected()", null)
        }
    }

    override fun tagDisconnected() {
        post {
            evaluateJavascript("window.__verify_android_tag_disconnected()", null)
        }
    }

    override fun sendResponseApdu(responseApdu: String) {
        post {
            evaluateJavascript("window.__verify_android_rapdu('$responseApdu')", null)
        }
    }

    override fun sendPermission(granted: Boolean) {
        post {
            evaluateJavascript("window.__verify_android_camera_permission($granted)", null)
        }
    }

    override fun sendNfcAvailable(available: Boolean) {
        post {
            evaluateJavascript("window.__verify_android_nfc_available($available)", null)
        }
    }
}
