/*
 * Turns a navigation error into a CLOSE event with reason "error", unless the error is a transient
 * network error that arrives while closing.
 */
package financial.atomic.transact

import financial.atomic.log.Logger
import org.json.JSONObject

internal suspend fun Transact.onNavigationError(errorCode: String) {
    // Transient network errors are ignored while in the background
    if (isTransientNetworkError(errorCode) && closing) {
        Logger.debug(logTag, "Ignoring transient background navigation error '$errorCode'")
        return
    }
    // The dismissed flag is set before emitting, so it is already true when listeners handle
    // CLOSE.
    dismissed = true
    val data = JSONObject()
    data.put("reason", "error")
    // An empty code, such as one from a null event payload, leaves out the errorCode key.
    if (errorCode.isNotEmpty()) {
        data.put("errorCode", errorCode)
    }
    emit(Transact.Event.CLOSE, data)
}
