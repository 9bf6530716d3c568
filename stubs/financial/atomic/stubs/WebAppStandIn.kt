/*
 * STAND-IN for the web app the SDK hosts, which cannot be had here. `WebAppServer` serves
 * `<url>/initialize/<token>` from this machine with okhttp's MockWebServer and records what was
 * asked of it. `PageScript` plays the part of that page's script: Robolectric's WebView runs no
 * JavaScript, so it calls the `TransactEvents` object the SDK exposed on the page's WebView, as the
 * script would, and reads back what the SDK asked the WebView to evaluate in the page.
 */
package financial.atomic.stubs

import android.webkit.WebView
import financial.atomic.bridge.TransactJsBridge
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class WebAppServer : Closeable {
    /** Paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                requests.add(path)
                return if (path.startsWith("/initialize/")) {
                    MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><head><title>Transact</title></head><body></body></html>")
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The web app's base URL on this machine, for a CUSTOM environment. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Fetches [url] as the WebView's navigation would, and returns the page. */
    fun fetch(url: String): String =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    override fun close() = server.shutdown()
}

class PageScript(private val webView: WebView) {
    private val events: TransactJsBridge
        get() = shadowOf(webView).getJavascriptInterface("TransactEvents") as TransactJsBridge

    /** The URL the SDK loaded in the page's WebView. */
    val loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

    /** Sends [eventName] to the SDK as the page's script does, and waits until it was handled. */
    fun send(eventName: String, payload: JSONObject = JSONObject()) {
        events.postMessage(eventName, payload.toString())
        SystemStandIn.settle()
    }

    /** The last script the SDK evaluated in the page. */
    val lastEvaluated: String? get() = shadowOf(webView).lastEvaluatedJavascript
}
