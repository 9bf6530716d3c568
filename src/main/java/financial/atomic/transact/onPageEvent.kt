/*
 * Logs every page event and, when native authentication is enabled, sets a window flag on the
 * target page by evaluating a script.
 */
package financial.atomic.transact

import financial.atomic.log.Logger
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page

internal suspend fun Transact.onPageEvent(config: Config, targetPage: Page, event: Emitter.Event<Any>) {
    Logger.debug(logTag, "${event.type}: ${event.data}")
    if (config.nativeAuthentication) {
        // This runs on every event, so the flag is set again each time; the evaluation result is
        // ignored.
        targetPage.evaluate("window.SUPPORTS_NATIVE_AUTHENTICATION = true") { }
    }
}
