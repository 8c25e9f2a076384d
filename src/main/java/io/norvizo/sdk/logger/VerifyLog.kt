/*
 * Sealed message type implemented by DebugLog, ErrorLog and WarningLog.
 */
package io.norvizo.sdk.logger

sealed interface VerifyLog {
    val message: String
}
