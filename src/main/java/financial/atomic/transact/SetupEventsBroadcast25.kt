package financial.atomic.transact

import org.json.JSONObject

/**
 * Passes the event through unchanged, with no filtering; null data is forwarded too.
 */
private class SetupEventsBroadcast25(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.broadcast(event)
    }
}
