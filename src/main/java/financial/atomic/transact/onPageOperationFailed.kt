/*
 * Reports a failed page operation to the tracer as a MuppetOperationFailed event, using the
 * payload text or an empty string.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.transact.analytics.TransactTracer

internal suspend fun Transact.onPageOperationFailed(event: Emitter.Event<Any>) {
    tracer.sendEvent(TransactTracer.Event.MuppetOperationFailed(event.data?.toString() ?: ""))
}
