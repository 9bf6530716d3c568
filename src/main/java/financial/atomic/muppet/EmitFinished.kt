/*
 * Suspends while passing the page's finished event and nullable URL to Page.emit.
 */
package financial.atomic.muppet

suspend fun emitFinished(page: Page, url: String?) =
    page.emit(Page.Event.finished, url)
