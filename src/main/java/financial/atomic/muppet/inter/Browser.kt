/*
 * What code outside the muppet sees of a browser: its handle, its pages, its cookie store and its
 * events. Pages reach their browser through this interface too.
 */
package financial.atomic.muppet.inter

import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import financial.atomic.muppet.Emitter

/**
 * A browser holding pages whose views are of type [V].
 */
interface Browser<V : View> {

    /**
     * Names this browser, for example to a page that asked for it.
     */
    fun handle(): String

    /**
     * The pages opened in this browser, oldest first.
     */
    fun pages(): List<Page<V>>

    /**
     * The cookie store its pages' WebViews use.
     */
    fun cookieManager(): CookieManager

    /**
     * Removes every cookie from [cookieManager], returning the store's result.
     */
    suspend fun clearAllCookies(): Boolean?

    /**
     * Whether a navigation of one of its pages to [uri] leaves for another app instead of loading.
     */
    fun opensExternally(uri: Uri): Boolean

    /**
     * Registers an event handler, for example for the page event carrying each new page.
     */
    fun <E : Enum<E>> on(
        type: Enum<E>,
        handler: suspend (Emitter.Event<Any>) -> Unit
    ): suspend (Emitter.Event<Any>) -> Unit
}
