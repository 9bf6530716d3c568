/*
 * Event handler that tears down the service's instance for a fixed instanceId each time it fires.
 */
package financial.atomic.service

import financial.atomic.muppet.Emitter
import financial.atomic.transact.service.TransactService
import org.json.JSONObject

internal class DestroyInstanceOnEvent(
    private val service: TransactService,
    private val instanceId: String
) {
    /**
     * The event payload is ignored, so every event triggers destruction whatever its JSON holds.
     */
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        service.destroyInstance(instanceId)
    }
}
