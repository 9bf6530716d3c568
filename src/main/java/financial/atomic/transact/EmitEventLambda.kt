package financial.atomic.transact

import android.util.Log
import financial.atomic.backpress.EventBridge
import org.json.JSONObject

/**
 * A lambda class to handle emitting events related to transactions.
 *
 * This class is responsible for wrapping an event emission process, utilizing
 * a given event type and data to emit the appropriate event through the emitter
 * of the provided [EventBridge]. It also handles validation of the event type,
 * catching and logging any invalid event types encountered.
 *
 * @property emitter The [EventBridge] whose emitter is used to emit the event.
 * @property eventType The type of event to be emitted, represented as a string.
 * @property data The data associated with the event, provided as a [JSONObject].
 */
internal class EmitEventLambda(private val emitter: EventBridge, private val eventType: String, private val data: JSONObject) {
    /**
     * Each invocation re-resolves eventType and emits the same data object.
     */
    suspend operator fun invoke() {
        try {
            // Any IllegalArgumentException from resolving eventType or from emit is logged and the
            // event dropped; other exceptions still reach the caller.
            emitter.emitter.emit(Transact.Event.byValue(eventType), data)
        } catch (ex: IllegalArgumentException) {
            Log.e("TransactEvents", "Invalid Event Type: $eventType", ex)
        }
    }
}
