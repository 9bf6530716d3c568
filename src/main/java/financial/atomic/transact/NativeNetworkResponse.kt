/*
 * Relays a native network-response notification to Transact subscribers under its event name,
 * handing over the JSON payload exactly as received.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Forwards the event's payload to subscribers as a `Transact.Event.NATIVE_NETWORK_RESPONSE`
 * event. Events without a payload are dropped.
 *
 * @param event The inbound event whose payload carries the response details.
 */
internal suspend fun Transact.onNativeNetworkResponse(event: Emitter.Event<JSONObject>) {
    event.data?.let { dispatchEvent(Transact.Event.NATIVE_NETWORK_RESPONSE.value, it) }
}
