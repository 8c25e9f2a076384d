/*
 * Log levels, which Logger compares by declaration order, not by value.
 */
package io.norvizo.sdk.logger

enum class LogType(val value: Int) {
    NONE(0),
    WARNING(1),
    ERROR(2),
    DEBUG(3)
}
