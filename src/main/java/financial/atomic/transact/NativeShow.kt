/*
 * Relays a native show notification to Transact subscribers; the suspend extension keys the JSON
 * payload by the NATIVE_SHOW event name and adds nothing.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Forwards the event's payload to subscribers as a `Transact.Event.NATIVE_SHOW` event,
 * unchanged. Events without a payload are dropped.
 *
 * @param event The inbound event; `event.data` is forwarded to subscribers unchanged.
 */
internal suspend fun Transact.onNativeShow(event: Emitter.Event<JSONObject>) {
    event.data?.let { dispatchEvent(Transact.Event.NATIVE_SHOW.value, it) }
}
