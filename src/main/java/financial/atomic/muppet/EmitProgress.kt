/*
 * Emits the progress event on a page with an integer value.
 */
package financial.atomic.muppet

internal suspend inline fun Page.emitProgress(
    progress: Int,
) = emit(Page.Event.progress, progress)
