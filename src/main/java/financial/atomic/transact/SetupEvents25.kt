/*
 * Passes the event straight to broadcastEvent, with no decoding or other handling.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal suspend fun Transact.setupEvents25(event: Emitter.Event<JSONObject>) {
    broadcastEvent(event)
}
