/*
 * Debug-level log message, printed by logDebug only when logType is DEBUG.
 */
package io.norvizo.sdk.logger

class DebugLog(override val message: String) : VerifyLog
