/*
 * Emits the console event on a page with a possibly null message.
 */
package financial.atomic.muppet

import android.webkit.ConsoleMessage

internal suspend inline fun Page.emitConsole(
    message: ConsoleMessage?,
) = emit(Page.Event.console, message)
