/*
 * Relays a native navigate-finished notification from the emitter to Transact subscribers, passing
 * the JSON payload through unchanged when one is present.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Forwards the event's payload to subscribers as a `Transact.Event.NATIVE_NAVIGATE_FINISHED`
 * event. Events without a payload are dropped.
 *
 * @param event The inbound event whose payload is forwarded.
 */
internal suspend fun Transact.onNativeNavigateFinished(event: Emitter.Event<JSONObject>) {
    event.data?.let { dispatchEvent(Transact.Event.NATIVE_NAVIGATE_FINISHED.value, it) }
}
