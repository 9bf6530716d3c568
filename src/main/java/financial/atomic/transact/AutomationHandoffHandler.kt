/*
 * Forwards an emitter event's JSON payload to the transact's automation handoff, skipping events
 * without data.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class AutomationHandoffHandler(private val transact: Transact) {

    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { data ->
            transact.automationHandoff(data)
        }
    }
}
