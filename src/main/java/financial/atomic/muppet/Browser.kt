/*
 * A browser: one container view holding the WebViews of its pages, each page driven by a Page.
 * It emits a page event for every page it opens, shares one cookie store among its pages, and
 * decides which navigations leave for another app. Closing it closes its pages and takes its
 * container off the screen.
 */
package financial.atomic.muppet

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import financial.atomic.muppet.inter.Browser as InterBrowser
import financial.atomic.muppet.inter.Page as InterPage
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @param context the context the container view is created in.
 * @param outbound whether a navigation to a URI is opened by another app instead of the page.
 */
class Browser internal constructor(
    context: Context,
    private val outbound: (Uri) -> Boolean = { false },
) : Emitter<Any>(), InterBrowser<WebView> {

    private val handle = "MuppetBrowser_${hashCode()}"
    private val container = FrameLayout(context)
    private val pages = CopyOnWriteArrayList<InterPage<WebView>>()

    override fun handle(): String = this.handle

    /**
     * The container holding the pages' WebViews, each filling it, the newest on top.
     */
    fun view(): View = this.container

    override fun pages(): List<InterPage<WebView>> = this.pages.toList()

    /**
     * Opens a page in the WebView [factory] makes, adds that WebView to [view] and emits the page
     * event with the page before returning it.
     */
    suspend fun newPage(factory: () -> WebView): InterPage<WebView> = withContext(Dispatchers.Main) {

        val webView = factory()
        this@Browser.container.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        val page = Page(this@Browser, webView)
        this@Browser.pages.add(page)
        this@Browser.emit(Event.page, page)
        return@withContext page

    }

    /**
     * Closes every page, destroys its WebView and removes the container from its parent. Must run
     * on the main thread.
     */
    fun close() {

        for (page in this.pages) {

            page.close()
            val webView = page.view()
            this.container.removeView(webView)
            webView.destroy()

        }
        this.pages.clear()
        (this.container.parent as? ViewGroup)?.removeView(this.container)

    }

    override fun cookieManager(): CookieManager = MuppetProfile.cookieManager()

    override suspend fun clearAllCookies(): Boolean? = withContext(Dispatchers.Main) {

        return@withContext suspendCoroutine { cont ->

            this@Browser.cookieManager().removeAllCookies(SetCookieCallback(cont))

        }

    }

    override fun opensExternally(uri: Uri): Boolean = this.outbound(uri)

    enum class Event {
        page
    }

}
