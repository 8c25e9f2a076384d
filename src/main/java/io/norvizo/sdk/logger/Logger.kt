/*
 * Writes SDK log records to Android's Log under the tag "Verify SDK" when Verify.logType is at or
 * above the record's level, so DEBUG prints all three kinds and NONE prints none. devLog is
 * separate: only the constant DEBUG_ENABLED gates it, and it adds the caller name to the tag when
 * one is given.
 */
package io.norvizo.sdk.logger

import android.util.Log

import io.norvizo.sdk.core.Verify

internal fun logWarning(warningLog: WarningLog) {
    if (Verify.logType >= LogType.WARNING) {
        Log.w("Verify SDK", warningLog.message)
    }
}

internal fun logError(errorLog: ErrorLog) {
    if (Verify.logType >= LogType.ERROR) {
        Log.e("Verify SDK", errorLog.message, errorLog.throwable)
    }
}

internal fun logDebug(debugLog: DebugLog) {
    if (Verify.logType >= LogType.DEBUG) {
        Log.d("Verify SDK", debugLog.message)
    }
}

internal fun devLog(
    message: String,
    where: String? = null
) {
    if (Verify.DEBUG_ENABLED) {
        val tag = if (where == null) {
            "Verify [Log]"
        } else {
            "Verify [Log] - $where"
        }
        Log.d(tag, message)
    }
}
