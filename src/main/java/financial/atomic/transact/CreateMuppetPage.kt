/*
 * A factory that, given a browser, builds the muppet page for one TransactWebView; every call
 * creates a new Page pairing that browser with the same stored view.
 */
package financial.atomic.transact

import android.webkit.WebView
import financial.atomic.muppet.Page
import financial.atomic.muppet.inter.Browser
import financial.atomic.sheet.TransactWebView

/**
 * Wraps the configured [TransactWebView] in a muppet [Page] driven by the supplied browser.
 *
 * @param transactView The configured `TransactWebView` the page drives.
 */
internal class CreateMuppetPage(
    private val transactView: TransactWebView,
) : (Browser<WebView>) -> financial.atomic.muppet.inter.Page<WebView> {

    override fun invoke(
        browser: Browser<WebView>,
    ): financial.atomic.muppet.inter.Page<WebView> =
        Page(browser, transactView)
}
