/*
 * Forwards a network-response emitter event's JSON data through the transact's dispatcher, doing
 * nothing when the event arrives without data.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class NetworkResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { networkResponse ->
            transact.dispatchEvent(
                Transact.Event.NETWORK_RESPONSE.value,
                networkResponse
            )
        }
    }
}
