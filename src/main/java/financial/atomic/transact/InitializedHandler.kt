/*
 * Reacts to the web session's initialized signal by recording its timing, alerting the loading
 * controller and relaying the event to listeners.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handles the INITIALIZED event: records the initialize timing, notifies the loading
 * controller on the main thread and broadcasts the event.
 */
internal class InitializedHandler(private val host: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        Logger.debug(host.logTag, "Received ${Transact.Event.INITIALIZED.value}")
        host.timingRecorder.markInitialize(host._scope)
        // This is launched rather than awaited, so the broadcast is not held up by the main-thread
        // callback. A null controller skips the callback.
        host._scope.launch(Dispatchers.Main) {
            host.loadingController?.onInitialized()
        }
        host.broadcastEvent(event)
    }
}
