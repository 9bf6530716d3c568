/*
 * Relays a navigation-finished emitter event to the transact dispatcher under the
 * native-navigate-finished name, ignoring events whose data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class NativeNavigateFinishedHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { navigateFinished ->
            transact.dispatchEvent(
                Transact.Event.NATIVE_NAVIGATE_FINISHED.value,
                navigateFinished
            )
        }
    }
}
