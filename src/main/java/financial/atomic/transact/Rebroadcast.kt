/*
 * Forwards each incoming emitter event unchanged to broadcastEvent, nothing more.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal suspend fun Transact.rebroadcast(event: Emitter.Event<JSONObject>) {
    broadcastEvent(event)
}
