/*
 * Events that the NFC service and host report back to the verification page.
 */
package io.norvizo.sdk.webview

interface VerifyWebviewDelegate {
    fun tagConnected()
    fun tagDisconnected()
    fun sendResponseApdu(responseApdu: String)
    fun sendPermission(granted: Boolean)
    fun sendNfcAvailable(available: Boolean)
}
