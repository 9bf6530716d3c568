/*
 * Broadcasts the event, then hides the keyboard for the view on the main dispatcher.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.log.hideKeyboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun Transact.rebroadcastAndHideKeyboard(event: Emitter.Event<JSONObject>) {
    broadcastEvent(event)
    withContext(Dispatchers.Main) { view().hideKeyboard() }
}
