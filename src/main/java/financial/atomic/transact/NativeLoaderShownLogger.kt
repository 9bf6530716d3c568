/*
 * Emits a debug log line when the native loader is shown over a blank webview, reporting the
 * milliseconds since presentation and the page's load percentage.
 */
package financial.atomic.transact

import android.os.SystemClock
import financial.atomic.log.Logger

/**
 * Logs how long after presenting the native loader was shown while the webview is still
 * blank, together with the page's load progress.
 *
 * @param transact The `Transact` instance whose timing and page progress are logged.
 */
internal class NativeLoaderShownLogger(
    private val transact: Transact
) : (Boolean) -> Unit {

    override fun invoke(stillShown: Boolean) {
        // Milliseconds since present; for example, elapsedRealtime 5200 minus presentTimeMs 3000
        // gives 2200ms.
        val elapsed = SystemClock.elapsedRealtime() - transact.timingRecorder.presentTimeMs
        // The page is set late; progress is reported as -1 until it exists.
        val page = try {
            transact._transact
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        val progress = page?.view()?.progress ?: -1
        Logger.debug(
            transact.logTag,
            "Native loader shown at ${elapsed}ms: webview still blank " +
                "(page loaded ${progress}%)",
        )
    }
}
