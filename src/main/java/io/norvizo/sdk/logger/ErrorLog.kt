/*
 * Error-level log message with an optional cause that is passed to Log.e, plus a prebuilt no-NFC
 * error.
 */
package io.norvizo.sdk.logger

class ErrorLog(
    override val message: String,
    val throwable: Throwable? = null
) : VerifyLog {

    companion object {
        internal val nfcIsNotAvailable = ErrorLog("This device does not have NFC support")
    }
}
