/*
 * Event handler that destroys a transact instance when an event arrives before the instance has
 * recorded a time to initialize. An instance that did initialize is left alone.
 */
package financial.atomic.service

import financial.atomic.log.Logger
import financial.atomic.muppet.Emitter
import financial.atomic.transact.Transact
import financial.atomic.transact.service.TransactService
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CheckInitializeTimeout(
    private val transact: Transact,
    private val service: TransactService,
    private val instanceId: String,
) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        val msTimeToInitialize = transact.timingRecorder.msTimeToInitialize
        // A null timing is treated as never having initialized.
        if (msTimeToInitialize == null) {
            // Destruction runs in the service scope, so invoke returns without waiting for it.
            service.scope.launch {
                Logger.info("TransactService", "Session closed before initializing -> destroying instance $instanceId")
                service.destroyInstance(instanceId)
            }
        }
    }
}
