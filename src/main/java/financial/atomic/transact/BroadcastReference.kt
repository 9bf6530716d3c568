/*
 * Wraps the host's broadcast in a suspend invoke with the same shape as the other event handlers.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Suspend adapter that forwards each event to [Transact.broadcastEvent].
 */
internal class BroadcastReference(private val host: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        host.broadcastEvent(event)
    }
}
