/*
 * On authentication, shows the transact first and then dispatches the user-authenticated event
 * with no payload attached.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class UserAuthenticatedHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        transact.show()
        transact.dispatchEvent(Transact.Event.USER_AUTHENTICATED.value)
    }
}
