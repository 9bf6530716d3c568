/*
 * Checks how Transact reports failures back to the host and how the page can create an extra
 * injected browser over the main one. An anonymous TransactBroadcastReceiver records each close
 * reason and debug-log message, and present() hands it to Transact.present, starts the requested
 * activity and returns it, or null if none was requested. Two tests add the webkit shadows with
 * their own RoboConfig; the test without them expects presenting to end in an unsupported-provider
 * close. request() and error() build minimal WebResourceRequest and WebResourceError objects that
 * the tests feed straight into the page's WebViewClient.
 */
package financial.atomic.transact

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import financial.atomic.muppet.Browser
import financial.atomic.muppet.BrowserInjector
import financial.atomic.muppet.INJECTOR_NAME
import financial.atomic.muppet.MuppetWebView
import financial.atomic.muppet.Page
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.SystemStandIn.drive
import financial.atomic.stubs.SystemStandIn.pumpUntil
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ErrorsAndInjectionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    /**
     * CopyOnWriteArrayList lets the receiver append while pumpUntil conditions read the lists,
     * without locking.
     */
    private val closes = CopyOnWriteArrayList<String>()
    private val debugLogs = CopyOnWriteArrayList<String>()
    private val receiver = object : TransactBroadcastReceiver() {
        override fun onClose(reason: String) { closes.add(reason) }
        override fun onDebugLog(level: String, tag: String, message: String, data: JSONObject) { debugLogs.add(message) }
    }

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    private fun present(inspect: Boolean = false): TransactActivity? {
        SystemStandIn.provideService(app)
        val config = Config(
            publicToken = "token",
            environment = Config.Environment.CUSTOM,
            environmentURL = server.url,
            inspectWebContents = inspect
        )
        Transact.present(app, config, receiver)
        SystemStandIn.settle()
        val activity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)?.get()
        SystemStandIn.settle()
        return activity
    }

    /**
     * The !! fails the test if TransactLayout holds no WebView.
     */
    private fun pageWebView(activity: Activity) = OverlaySession.findWebView(activity.findViewById(R.id.TransactLayout))!!

    @Test
    @RoboConfig(
        shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
        instrumentedPackages = ["androidx.webkit"]
    )
    fun failedMainFrameNavigationClosesWithNavigationError() {
        val activity = present()!!
        val webView = pageWebView(activity)
        val client = shadowOf(webView).webViewClient

        // A failed subresource is no navigation error
        client.onReceivedError(webView, request("${server.url}/logo.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        SystemStandIn.settle()
        assertTrue(closes.isEmpty())

        // A main-frame failure on the URL the WebView last loaded is the case that must close the
        // flow.
        client.onReceivedError(webView, request(shadowOf(webView).lastLoadedUrl, mainFrame = true), error(WebViewClient.ERROR_HOST_LOOKUP))
        // pumpUntil waits for both the close callback and isFinishing instead of relying on a
        // single settle.
        pumpUntil { closes.isNotEmpty() && activity.isFinishing }
        // Exactly one close is expected, with reason navigation-error, and the same reason reaches
        // the result intent.
        assertEquals(listOf("navigation-error"), closes)
        assertTrue(activity.isFinishing)
        assertEquals("navigation-error", shadowOf(activity).resultIntent.getStringExtra("reason"))
    }

    @Test
    fun providerWithoutMultiProfileClosesWithUnsupportedProvider() {
        // No RoboConfig here, so the shadows are absent; the unsupported-provider close has
        // already arrived when present() returns.
        present()
        assertEquals(listOf("unsupported-provider"), closes)
    }

    @Test
    @RoboConfig(
        shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
        instrumentedPackages = ["androidx.webkit"]
    )
    fun pageCreatesAnInjectedBrowserOverTheMainOneThatDestroyCloses() {
        val activity = present(inspect = true)!!
        val transact = Transact._activeTransact!!
        // The injector is taken from the page's WebView under INJECTOR_NAME, the same object the
        // page's JavaScript calls.
        val injector = shadowOf(pageWebView(activity)).getJavascriptInterface(INJECTOR_NAME) as BrowserInjector

        val handle = injector.createBrowser()
        // createBrowser adds a second view: both share one parent, and the injected view is its
        // last, topmost child.
        val views = transact.allViews
        assertEquals(2, views.size)
        val main = views[0].parent as ViewGroup
        assertSame(main, views[1].parent)
        assertSame(views[1], main.getChildAt(main.childCount - 1))

        // The page's handle names the browser Transact tracks; a page opened in it is watched
        @Suppress("UNCHECKED_CAST")
        val injected = (Transact::class.java.getDeclaredField("browsers")
            .apply { isAccessible = true }.get(transact) as List<Browser>).single()
        assertEquals(handle, injected.handle())
        // A subdomain of the listed host, in mixed case, opens externally; a host that merely ends
        // in the same letters does not.
        assertTrue(injected.opensExternally(Uri.parse("https://login.OKTA.com/a")))
        assertFalse(injected.opensExternally(Uri.parse("https://notokta.com/a")))
        // drive runs the suspending newPage, whose factory builds the page's MuppetWebView in this
        // activity.
        val page = drive { injected.newPage { MuppetWebView(activity) } } as Page
        // An exception thrown in the page's scope must surface as a debug log starting with Page
        // operation failed.
        page.scope.launch { throw IllegalStateException("boom") }
        pumpUntil { debugLogs.any { it.startsWith("Page operation failed") } }

        // destroy removes the injected view, leaves only the main view in allViews, empties the
        // browser's pages and destroys the page's WebView.
        transact.destroy()
        SystemStandIn.settle()
        assertNull(views[1].parent)
        assertEquals(listOf(views[0]), transact.allViews)
        assertTrue(injected.pages().isEmpty())
        assertTrue(shadowOf(page.view()).wasDestroyCalled())
    }

    /**
     * Only the URL and the main-frame flag vary; the rest is fixed to a plain GET without redirect
     * or gesture.
     */
    private fun request(url: String?, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }
}
