/*
 * Ends a session that completed normally, following the close handler's order but with a fixed
 * "finished" state and no error type.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.transact.analytics.TransactExitReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles the finished event: freezes the loading overlay, broadcasts the event and
 * finishes the session span with a FINISHED exit reason.
 */
internal class FinishedHandler(private val host: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        // This suspends until the overlay is frozen, so listeners only get the event afterwards.
        withContext(Dispatchers.Main) {
            host.freezeLoadingOverlay()
        }
        host.broadcastEvent(event)
        host.finishStatus = "finished"

        // The session span is finished on the tracer's own scope.
        host.tracer.scope.launch {
            // pendingFinish is true when the session ended before any load time was recorded.
            host.tracer.finishSessionSpan(
                endState = "finished",
                errorType = null,
                pendingFinish = host.timingRecorder.msTimeToLoad == null,
                timingRecorder = host.timingRecorder,
                exitReason = TransactExitReason.FINISHED
            )
        }
    }
}
