/*
 * Severity of a Logger line. The name travels as the "level" field of DEBUG_LOG broadcasts.
 */
package financial.atomic.log

enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
