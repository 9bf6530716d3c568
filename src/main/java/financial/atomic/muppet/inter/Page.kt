/*
 * What code outside the muppet sees of a page: its handle, its view, its events, and closing it.
 */
package financial.atomic.muppet.inter

import android.view.View
import financial.atomic.muppet.Emitter

/**
 * A page shown in a view of type [V].
 */
interface Page<V : View> {

    /**
     * Names this page among its browser's pages.
     */
    fun handle(): String

    /**
     * The view the page is shown in.
     */
    fun view(): V

    /**
     * Stops the page's pending work; its events are no longer emitted.
     */
    fun close()

    /**
     * Registers an event handler, for example for operationFailed.
     */
    fun <E : Enum<E>> on(
        type: Enum<E>,
        handler: suspend (Emitter.Event<Any>) -> Unit
    ): suspend (Emitter.Event<Any>) -> Unit
}
