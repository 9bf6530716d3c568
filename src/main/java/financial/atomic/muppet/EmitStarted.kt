/*
 * Suspends while passing the page's started event and nullable URL to Page.emit.
 */
package financial.atomic.muppet

suspend fun emitStarted(page: Page, url: String?) =
    page.emit(Page.Event.started, url)
