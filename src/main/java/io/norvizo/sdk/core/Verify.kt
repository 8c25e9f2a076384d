/*
 * Holds SDK-wide settings: the verification page base URL and the log level.
 */
package io.norvizo.sdk.core

import io.norvizo.sdk.logger.LogType

object Verify {
    const val BASE_URL = "https://verify.norvizo.io"
    const val DEBUG_ENABLED = false

    var logType = LogType.NONE
}
