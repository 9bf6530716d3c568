/*
 * Connects the muppet's log to the SDK's Logger, so its lines reach the same sink as the SDK's
 * own (and with it the DEBUG_LOG broadcasts).
 */
package financial.atomic.bridge

import android.util.Log
import financial.atomic.log.Logger
import financial.atomic.muppet.Muppet

/**
 * Forwards every log line of [muppet] to [Logger] at the matching level, under the muppet's tag.
 */
internal fun forwardLogsToTransactLogger(muppet: Muppet) {
    muppet.onLog { priority, tag, message ->
        when (priority) {
            Log.ERROR, Log.ASSERT -> Logger.error(tag, message)
            Log.WARN -> Logger.warn(tag, message)
            Log.INFO -> Logger.info(tag, message)
            else -> Logger.debug(tag, message)
        }
    }
}
