/*
 * Finds the page whose handle matches the payload of a failed browser operation and starts
 * watching that page for operation failures.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import financial.atomic.muppet.inter.Browser

internal fun Transact.onBrowserOperationFailed(targetBrowser: Browser<*>, event: Emitter.Event<Any>) {
    // Returns without action if the payload is null or no page matches the handle.
    val handle = event.data?.toString() ?: return
    val targetPage = targetBrowser.pages().find { it.handle() == handle } ?: return

    watchPageOperationFailures(targetPage)
}
