/*
 * Suspends while passing the page's visible event and nullable URL to Page.emit.
 */
package financial.atomic.muppet

suspend fun emitVisible(page: Page, url: String?) =
    page.emit(Page.Event.visible, url)
