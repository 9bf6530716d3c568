/*
 * Dispatches EVALUATE_RESPONSE with the event's data; events without data dispatch nothing.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal suspend fun Transact.onEvaluateResponse(event: Emitter.Event<JSONObject>) {
    event.data?.let { dispatchEvent(Transact.Event.EVALUATE_RESPONSE.value, it) }
}
