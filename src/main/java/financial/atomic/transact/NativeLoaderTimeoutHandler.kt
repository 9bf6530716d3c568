/*
 * Reacts to the native loader's initialization timeout by logging, stopping the webview load and
 * closing with an error reason.
 */
package financial.atomic.transact

import financial.atomic.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logs the timeout error, stops the in-flight load on the main thread and closes from the
 * native loader with an initialization-timeout error. `stopLoading()` is best-effort: a
 * failure is logged but not re-raised.
 *
 * @param transact The `Transact` instance whose page is stopped and whose close routing is
 * initiated from the timeout callback.
 */
internal class NativeLoaderTimeoutHandler(
    private val transact: Transact,
) : () -> Unit {

    override fun invoke() {
        Logger.error(
            transact.logTag,
            "Transact initialization timed out after 60000ms",
        )
        // stopLoading touches the WebView, so it is posted to the main dispatcher; it runs
        // asynchronously and may finish after the close below has started.
        transact._scope.launch(Dispatchers.Main) {
            try {
                transact._transact.view().stopLoading()
            } catch (e: Throwable) {
                Logger.warn(
                    transact.logTag,
                    "Could not stop the timed-out load",
                    e,
                )
            }
        }
        // The close is requested immediately, without waiting for the launched stop to complete.
        transact.closeFromNativeLoader(
            "error",
            ERROR_CODE_INIT_TIMEOUT,
        )
    }
}
