/*
 * Gate-and-forward logger. Each level method drops the call unless debugging is on, then hands the
 * level, tag, message and optional throwable to the installed sink.
 */
package financial.atomic.log

/**
 * Minimal SDK-wide logger. Emits nothing unless [debugEnabled] is set and a [sink] is
 * installed to receive the messages.
 */
object Logger {

    /**
     * Volatile, so a flag change made on one thread is seen by callers logging on other threads.
     */
    @Volatile
    var debugEnabled: Boolean = false

    /**
     * With no sink installed, every call is dropped even when debugEnabled is true.
     */
    @Volatile
    var sink: ((LogLevel, String, String, Throwable?) -> Unit)? = null

    fun info(tag: String, msg: String) {
        // Callers build message strings before this check, so the interpolation cost is paid even
        // when logging is off.
        if (!debugEnabled) return
        sink?.invoke(LogLevel.INFO, tag, msg, null)
    }

    fun debug(tag: String, msg: String) {
        if (!debugEnabled) return
        sink?.invoke(LogLevel.DEBUG, tag, msg, null)
    }

    fun warn(tag: String, msg: String, throwable: Throwable? = null) {
        if (!debugEnabled) return
        sink?.invoke(LogLevel.WARN, tag, msg, throwable)
    }

    fun error(tag: String, msg: String, throwable: Throwable? = null) {
        if (!debugEnabled) return
        sink?.invoke(LogLevel.ERROR, tag, msg, throwable)
    }
}
