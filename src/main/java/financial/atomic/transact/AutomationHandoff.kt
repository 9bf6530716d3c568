/*
 * Hands the event's data to automationHandoff; events without data are ignored.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

internal suspend fun Transact.onAutomationHandoff(event: Emitter.Event<JSONObject>) {
    event.data?.let { automationHandoff(it) }
}
