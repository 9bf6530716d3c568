/*
 * Ends a session when the web flow reports a close, which may carry an error. The steps run in
 * order: freeze the overlay on the main thread, notify listeners, set the host's end reason, then
 * finish the session span on the tracer's scope.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.transact.analytics.TransactCloseSource
import financial.atomic.transact.analytics.TransactExitReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles the close event: freezes the loading overlay, broadcasts the event, records
 * whether the session ended with "error" or "closed" and finishes the session span with
 * the matching exit reason.
 */
internal class ErrorClosedHandler(private val host: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        // withContext suspends until the overlay is frozen, so listeners only receive the event
        // after that.
        withContext(Dispatchers.Main) {
            host.freezeLoadingOverlay()
        }
        host.broadcastEvent(event)

        // Missing data or a missing key gives an empty string, so such an event counts as a plain
        // close.
        val reason = event.data?.optString("reason").orEmpty()
        val errorCode = event.data?.optString("errorCode").orEmpty()
        val isError = reason == "error"
        // For example, reason "error" gives "error", while reason "" or "timeout" gives "closed".
        val finalState = if (isError) "error" else "closed"
        host.finishStatus = finalState

        val exitReason = exitReasonForClose(reason, errorCode, host.dismissed)

        // This is fire-and-forget: the handler returns before the span finishes. pendingFinish is
        // true while no load time has been recorded.
        host.tracer.scope.launch {
            host.tracer.finishSessionSpan(
                endState = finalState,
                errorType = if (isError) "transact_error" else null,
                pendingFinish = host.timingRecorder.msTimeToLoad == null,
                timingRecorder = host.timingRecorder,
                exitReason = exitReason,
                // Only a user-initiated close reports where it came from; defaults to the web view.
                closeSource = if (exitReason == TransactExitReason.USER_CLOSED) {
                    host.closeSource ?: TransactCloseSource.WEB
                } else {
                    null
                }
            )
        }
    }
}
