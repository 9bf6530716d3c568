/*
 * Broadcasts a task status event, then decodes it and reports only completed or failed tasks to
 * the tracer; while closing, it also ends the session span, marking a failed task as an error.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.log.Logger
import financial.atomic.transact.analytics.TransactExitReason
import financial.atomic.transact.analytics.TransactTracer
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun Transact.rebroadcastAndTraceTaskStatus(event: Emitter.Event<JSONObject>) {
    broadcastEvent(event)

    // Events without data are still broadcast but skip tracing.
    val data = event.data ?: return
    // A payload that fails to decode is logged and dropped instead of thrown.
    val update = try {
        _taskUpdateJson.decodeFromString(Config.TaskStatusUpdate.serializer(), data.toString())
    } catch (e: Exception) {
        Logger.error(logTag, "Failed to decode TaskStatusUpdate for tracer", e)
        null
    } ?: return

    val isTerminal = update.status == Config.TaskStatusUpdate.TaskStatus.COMPLETED ||
        update.status == Config.TaskStatusUpdate.TaskStatus.FAILED
    if (!isTerminal) return

    tracer.sendEvent(TransactTracer.Event.TaskFinished(update))

    if (closing) {
        val isFailure = update.status == Config.TaskStatusUpdate.TaskStatus.FAILED
        // The span is finished in a separate coroutine on the tracer's scope, so this handler does
        // not wait for it.
        tracer.scope.launch {
            tracer.finishSessionSpan(
                if (isFailure) "error" else "finished",
                if (isFailure) "task_failed" else null,
                timingRecorder.msTimeToLoad == null,
                timingRecorder,
                if (isFailure) {
                    TransactExitReason.TRANSACT_ERROR
                } else {
                    TransactExitReason.FINISHED
                }
            )
        }
    }
}
