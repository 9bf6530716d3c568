/*
 * Robolectric tests for a Muppet page shown in a MuppetWebView on a host Activity, run against a
 * loopback MockWebServer that serves fixed responses chosen by path. setUp prepares the profile,
 * launches a browser, opens one page, and keeps its WebView and every logged message. tearDown
 * closes the page and stops the server. The tests cover host allow lists and app links,
 * user-script injection into intercepted HTML, native requests that share cookies, evaluate
 * results, base64 content and the JavaScript event bridge. Suspending calls go through drive, and
 * pumpUntil waits for conditions met on other threads.
 */
package financial.atomic.muppet

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn.drive
import financial.atomic.stubs.SystemStandIn.pumpUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shadows stand in for WebView features, the profile store and WebViewCompat. androidx.webkit
 * is instrumented so those shadows apply to its classes.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class MuppetPageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // Links leave through the WebView's context, which must be an Activity to start another app
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Log messages are added from the muppet's onLog callback while the test reads the list, so a
     * copy-on-write list is used.
     */
    private val logs = CopyOnWriteArrayList<String>()
    private lateinit var page: Page
    private lateinit var webView: WebView

    /**
     * Unknown paths get 404. /head carries both CSP headers and X-Kept, to show which headers
     * survive injection. /moved is a 302 with no Location. /echo returns 201, sets cookie b=2 and
     * echoes the Cookie and X-Req headers it received.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/head" -> html("<html><head><title>t</title></head><body>b</body></html>")
                    .setHeader("Content-Security-Policy", "default-src 'none'")
                    .setHeader("Content-Security-Policy-Report-Only", "default-src 'none'")
                    .setHeader("X-Kept", "yes")
                "/body" -> html("<html><body>b</body></html>")
                "/html" -> html("<html>b</html>")
                "/bare" -> html("b")
                "/redirect" -> MockResponse().setResponseCode(302).setHeader("Location", url("/head"))
                "/moved" -> html("<html>m</html>").setResponseCode(302)
                "/data.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}")
                "/echo" -> MockResponse().setResponseCode(201).setHeader("X-Echo", "e")
                    .setHeader("Set-Cookie", "b=2")
                    .setBody("cookie=${request.getHeader("Cookie")};x=${request.getHeader("X-Req")}")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port; url() builds every address from the bound
        // server.
        start(InetAddress.getLoopbackAddress(), 0)
    }

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)
    private fun url(path: String) = server.url(path).toString()

    @Before
    fun setUp() {
        MuppetProfile.prepare(app)
        val muppet = Muppet(app, "test", false)
        muppet.onLog { _, _, message -> logs.add(message) }
        val browser = muppet.launch()
        // newPage suspends, so drive runs it; the result is cast to the muppet Page type.
        page = drive { browser.newPage { MuppetWebView(host) } } as Page
        webView = page.view()
    }

    @After
    fun tearDown() {
        page.close()
        server.shutdown()
    }

    @Test
    fun gotoLoadsAllowedHostsWithHeadersBlocksOthersAndHandsMailAndPhoneLinksToApps() {
        // The WebView must have been assigned the muppet's named profile.
        assertEquals(MuppetProfile.NAME, ShadowWebViewCompat.profiles[webView])
        val blocked = CopyOnWriteArrayList<Any?>()
        page.on(Page.Event.hostblocked) { blocked.add(it.data) }
        page.setHostAllowList(listOf("example.com"))

        drive { page.goto("https://www.example.com/a", mapOf("X-H" to "1")) }
        assertEquals("https://www.example.com/a", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("X-H" to "1"), shadowOf(webView).lastAdditionalHttpHeaders)

        drive { page.goto("https://evil.test/b") }
        // A host that only ends with the allowed name is another site
        drive { page.goto("https://badexample.com/c") }
        // Blocking is reported both as a hostblocked event and as a log line ending in the blocked
        // URL.
        pumpUntil { blocked.size == 2 && logs.any { it.endsWith("host blocked: https://evil.test/b") } }
        assertEquals(listOf("https://evil.test/b", "https://badexample.com/c"), blocked)
        // The last loaded URL is still the allowed one, so neither blocked goto reached the
        // WebView.
        assertEquals("https://www.example.com/a", shadowOf(webView).lastLoadedUrl)

        // With the list cleared, an http link is not overridden and starts nothing. mailto is
        // handed out as ACTION_VIEW and tel as ACTION_DIAL, through the host Activity.
        page.clearHostAllowList()
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.test/")))
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@example.com")))
        val mail = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:a@example.com", mail.action to mail.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val dial = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:123", dial.action to dial.dataString)
    }

    @Test
    fun userScriptsAreInjectedIntoMainFrameHtmlAndRedirectsBecomeRefreshPages() {
        val client = shadowOf(webView).webViewClient
        fun fetch(path: String, mainFrame: Boolean = true, method: String = "GET") =
            client.shouldInterceptRequest(webView, request(url(path), mainFrame, method))

        // Without user scripts the WebView loads everything itself
        assertNull(fetch("/head"))

        // Scripts are injected in the order added, each in its own script tag. They go before
        // </head> if present, else before </body>, else before </html>, else at the end.
        page.addUserScript("window.a=1")
        page.addUserScript("window.b=2")
        val js = "<script>window.a=1</script><script>window.b=2</script>"
        val head = fetch("/head")!!
        assertEquals("<html><head><title>t</title>$js</head><body>b</body></html>", head.text())
        // Status and other headers are kept, but both CSP headers are dropped, matched
        // case-insensitively.
        assertEquals(200, head.statusCode)
        assertEquals("yes", head.responseHeaders["X-Kept"])
        assertTrue(head.responseHeaders.keys.none { it.contains("content-security-policy", true) })
        assertEquals("<html><body>b$js</body></html>", fetch("/body")!!.text())
        assertEquals("<html>b$js</html>", fetch("/html")!!.text())
        assertEquals("b$js", fetch("/bare")!!.text())

        // A main-frame redirect is answered with a text/html page whose meta refresh has delay 0
        // and targets the Location.
        val refresh = fetch("/redirect")!!
        assertEquals("text/html", refresh.mimeType)
        assertTrue(refresh.text().contains("<meta http-equiv=\"refresh\" content=\"0; url=${url("/head")}\""))
        // A redirect without a target is left to the WebView
        assertNull(fetch("/moved"))
        // A subresource follows the redirect itself
        assertEquals(200, fetch("/redirect", mainFrame = false)!!.statusCode)

        // A non-HTML response passes through with its own MIME type and an unchanged body. A POST
        // is not intercepted at all.
        val json = fetch("/data.json")!!
        assertEquals("application/json" to "{\"a\":1}", json.mimeType to json.text())
        assertNull(fetch("/head", method = "POST"))
    }

    @Test
    fun requestReturnsStatusDataAndHeadersAndSharesCookiesWithTheBrowser() {
        // The body "cookie=a=1;x=r" shows that the browser's cookie and the given header were both
        // sent. The Set-Cookie from the response then appears in the browser's store.
        drive { page.setCookie(url("/"), "a=1") }
        val result = drive { page.request("GET", url("/echo"), mapOf("X-Req" to "r")) }
        assertEquals(201, result.getInt("status"))
        assertEquals("cookie=a=1;x=r", result.getString("data"))
        assertEquals("e", result.getJSONObject("headers").getString("X-Echo"))
        assertTrue(drive { page.cookie(url("/")) }.contains("b=2"))

        drive { page.clearAllCookies() }
        // After clearing, cookie returns an empty string rather than null.
        assertEquals("", drive { page.cookie(url("/")) })
    }

    @Test
    fun evaluateReturnsStringsUnquotedAndOtherResultsAsJsonAndSetContentLoadsStandardBase64() {
        // Runs evaluate on another thread and waits until a new callback replaces the earlier one,
        // so the raw result goes to this call. It then feeds that result and awaits the returned
        // string.
        fun evaluate(result: String): String? {
            val before = shadowOf(webView).lastEvaluatedJavascriptCallback
            val evaluating = CoroutineScope(Dispatchers.Default).async { page.evaluate("f()") }
            pumpUntil { shadowOf(webView).lastEvaluatedJavascriptCallback !== before }
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
            return drive { evaluating.await() }
        }
        // A JSON string result is unquoted; numbers and objects come back as their JSON text.
        assertEquals("a", evaluate("\"a\""))
        assertEquals("2", evaluate("2"))
        assertEquals("{\"a\":[1]}", evaluate("{\"a\":[1]}"))

        val html = "<p>??></p>"
        drive { page.setContent(html) }
        val loaded = shadowOf(webView).lastLoadData
        // setContent loads the data with base64 encoding; java.util.Base64's standard decoder must
        // restore the exact HTML.
        assertEquals("base64", loaded.encoding)
        assertEquals(html, String(java.util.Base64.getDecoder().decode(loaded.data)))
    }

    @Test
    fun addEventListenerRegistersThroughThePageBridge() {
        val events = CopyOnWriteArrayList<String>()
        // addEventListener suspends until the registering script's callback answers, so it runs
        // asynchronously.
        val adding = CoroutineScope(Dispatchers.Default).async {
            page.addEventListener("document", "click") { events.add(it.type) }
        }
        pumpUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("'click'") == true }
        // The listener calls the page's handle as a JavaScript object, passing only the event
        // type.
        assertEquals(
            "document.addEventListener('click', (e) => ${page.handle()}.event(e.type))",
            shadowOf(webView).lastEvaluatedJavascript
        )
        // Answering "null" completes the registration.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        pumpUntil { adding.isCompleted }

        (shadowOf(webView).getJavascriptInterface(page.handle()) as JsEventBridge).event("click")
        pumpUntil { events.isNotEmpty() }
        assertEquals(listOf("click"), events)
    }

    /**
     * Reads the response body as UTF-8 text.
     */
    private fun android.webkit.WebResourceResponse.text() = data.reader().readText()

    /**
     * Minimal request: never a redirect, always with a gesture, and with one fixed Accept header.
     */
    private fun request(url: String, mainFrame: Boolean = true, method: String = "GET") =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = mapOf("Accept" to "*/*")
        }
}
