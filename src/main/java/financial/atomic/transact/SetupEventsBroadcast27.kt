package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

/**
 * Passes the event through unchanged, with no filtering; null data is forwarded too.
 */
private class SetupEventsBroadcast27(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.broadcastEvent(event)
    }
}
