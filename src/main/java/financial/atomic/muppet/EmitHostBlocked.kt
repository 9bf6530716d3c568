/*
 * Emits the hostblocked event on a page, carrying the URL string.
 */
package financial.atomic.muppet

internal suspend inline fun Page.emitHostBlocked(url: String) =
    emit(Page.Event.hostblocked, url)
