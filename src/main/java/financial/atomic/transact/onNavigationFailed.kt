/*
 * Reads the error code from a failed navigation event, logs it, and passes it to onNavigationError
 * in a coroutine on the main dispatcher.
 */
package financial.atomic.transact

import financial.atomic.log.Logger
import financial.atomic.muppet.Emitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun Transact.onNavigationFailed(event: Emitter.Event<Any>) {
    // A null payload becomes an empty string, which onNavigationError treats as having no code.
    val errorCode = event.data?.toString() ?: ""
    Logger.error(logTag, "Page navigation error: $errorCode")
    _scope.launch(Dispatchers.Main) {
        onNavigationError(errorCode)
    }
}
