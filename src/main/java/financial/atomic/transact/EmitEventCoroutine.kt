/*
 * Emits a named event with its JSON payload through the bridge's Transact instance. A name that
 * Transact.Event.byValue rejects with IllegalArgumentException is logged as a warning and dropped
 * rather than propagated to the caller.
 */
package financial.atomic.transact

import financial.atomic.bridge.TransactJsBridge
import financial.atomic.log.Logger
import org.json.JSONObject

internal class EmitEventCoroutine(
    private val owner: TransactJsBridge,
    private val eventName: String,
    private val payload: JSONObject,
) {
    suspend fun run() {
        try {
            owner.transact.emit(Transact.Event.byValue(eventName), payload)
        } catch (e: IllegalArgumentException) {
            Logger.warn("TransactEvents", "Invalid Event Type: $eventName", e)
        }
    }
}
