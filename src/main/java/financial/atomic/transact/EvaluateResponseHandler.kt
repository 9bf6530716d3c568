/*
 * Re-dispatches an emitter event's JSON payload under the evaluate-response event name; events
 * without data are dropped silently.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class EvaluateResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { evaluateResponse ->
            transact.dispatchEvent(
                Transact.Event.EVALUATE_RESPONSE.value,
                evaluateResponse
            )
        }
    }
}
