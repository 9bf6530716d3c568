/*
 * Broadcasts every task status event, then decodes its payload so finished or failed tasks reach
 * the tracer. Once the transact is ready, it also closes the session span on the tracer's scope
 * and flags a missing load time.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import android.util.Log
import financial.atomic.transact.analytics.TransactTracer
import kotlinx.coroutines.launch
import org.json.JSONObject

private class TaskStatusTracing(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.broadcastEvent(event)

        // After the primary logic, decode and send detailed events to the tracer.
        val taskStatusUpdate = event.data?.let {
            try {
                // The JSON is turned back into a string for the decoder; a decode failure is
                // logged and ends processing.
                transact._taskUpdateJson.decodeFromString<Config.TaskStatusUpdate>(it.toString())
            } catch (e: Exception) {
                Log.e(transact.logTag, "Failed to decode TaskStatusUpdate for tracer", e)
                null
            }
        } ?: return

        // Only the completed and failed statuses reach the tracer; any other status returns early.
        if (taskStatusUpdate.status != Config.TaskStatusUpdate.TaskStatus.COMPLETED &&
            taskStatusUpdate.status != Config.TaskStatusUpdate.TaskStatus.FAILED) {
            return
        }

        transact.tracer.sendEvent(TransactTracer.Event.TaskFinished(taskStatusUpdate))
        if (transact.ready.isCompleted) {
            val isFailed = taskStatusUpdate.status == Config.TaskStatusUpdate.TaskStatus.FAILED
            transact.tracer.scope.launch {
                // FAILED gives error with task_failed; COMPLETED gives finished with no message.
                val status = if (isFailed) "error" else "finished"
                val errorMessage = if (isFailed) "task_failed" else null
                transact.tracer.finishSessionSpan(status, errorMessage, transact.timingRecorder.msTimeToLoad == null, transact.timingRecorder)
            }
        }
    }
}
