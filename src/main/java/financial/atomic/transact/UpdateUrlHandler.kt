/*
 * Unwraps update-URL events from the emitter and hands only their JSON payload to the host's
 * dispatcher, keyed by event name.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Forwards the data of UPDATE_URL events to [Transact.dispatchEvent]; events without data
 * are ignored.
 */
internal class UpdateUrlHandler(private val host: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        val data = event.data ?: return
        host.dispatchEvent(Transact.Event.UPDATE_URL.value, data)
    }
}
