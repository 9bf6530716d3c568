/*
 * Suspends while passing a locationchange event and nullable URL to Page.emit.
 */
package financial.atomic.muppet

suspend fun emitLocationChange(page: Page, url: String?) =
    page.emit(Page.Event.locationchange, url)
