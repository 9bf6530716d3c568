/*
 * Logs that the user authenticated, calls show, then dispatches USER_AUTHENTICATED without using
 * the event's data.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.log.Logger
import org.json.JSONObject

internal suspend fun Transact.onUserAuthenticated(event: Emitter.Event<JSONObject>) {
    Logger.debug(logTag, "User authenticated")
    show()
    dispatchEvent(Transact.Event.USER_AUTHENTICATED.value)
}
