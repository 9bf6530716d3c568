/*
 * Wraps an Android WebView as a page that callers can drive: navigate it, run JavaScript, set
 * cookies and settings, make HTTP calls and listen for events. Calls that touch the WebView switch
 * to the main thread with withContext(Dispatchers.Main). HTTP work runs on Dispatchers.IO, and
 * events from WebView callbacks are launched into the page's own coroutine scope. Construction
 * installs the WebView and Chrome clients, then exposes the JS bridge on the main thread and
 * completes loaded, which goto waits for. While user scripts are registered, GET requests are
 * fetched again through OkHttp and HTML responses get the scripts inserted; a host allow list
 * gates navigation, and an empty list leaves every host open.
 */
package financial.atomic.muppet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import financial.atomic.muppet.inter.Browser as InterBrowser
import financial.atomic.muppet.inter.Page as InterPage
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Owns one WebView taken from its browser. The constructor is internal, so pages are created only
 * inside this module.
 */
class Page internal constructor(private val browser: InterBrowser<WebView>, private val webView: WebView) :
    Emitter<Any>(), InterPage<WebView> {

    // A failed operation is reported as operationFailed and does not stop the page's other work
    val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, error -> this.operationFailed(error) }
    )
    /**
     * Serves as the page handle and as the global JavaScript name of the event bridge, so
     * addEventListener scripts call it directly, for example MuppetPage_12345.event('click').
     */
    val tag = "MuppetPage_${hashCode()}"
    /**
     * Completed once the bridge object has been added. An object passed to addJavascriptInterface
     * only reaches pages loaded afterwards, so goto awaits this before loading anything.
     */
    private val loaded = CompletableDeferred<Page>()
    /**
     * Each script is wrapped in its own script tag and inserted into HTML fetched by
     * shouldInterceptRequest. While this list is empty, requests are left to the WebView.
     */
    private val userScripts = arrayListOf<String>()
    /**
     * Read from WebView callbacks and written by callers, so every access synchronizes on the list
     * itself.
     */
    private val hostAllowList = arrayListOf<String>()
    /**
     * Base client for _request. Its network interceptor is built from the browser's cookie
     * manager, and each call derives its own client from it with newBuilder.
     */
    private val httpClient =
        OkHttpClient.Builder().addNetworkInterceptor(CookieInterceptor(browser.cookieManager())).build()

    /**
     * The clients are installed synchronously, but the bridge is set up in a launched coroutine,
     * so the constructor returns before loaded completes.
     */
    init {
        this.setupWebViewClient()
        this.setupWebChromeClient()
        scope.launch(Dispatchers.Main) {
            this@Page.setupJSObject()
            this@Page.loaded.complete(this@Page)
        }
    }

    /**
     * Affects only responses fetched after this call, and duplicates are not removed, so adding
     * the same script twice inserts it twice.
     */
    fun addUserScript(script: String) {
        this.userScripts.add(script)
    }

    suspend fun bringToFront() = withContext(Dispatchers.Main) {

        this@Page.webView.bringToFront()
        this@Page.webView.requestFocus()

    }

    fun browser() = this.browser

    /**
     * clearCache(true) also deletes the disk cache. Cookies are not touched here; clearAllCookies
     * handles them.
     */
    suspend fun clear() = withContext(Dispatchers.Main) {

        this@Page.webView.clearCache(true)
        this@Page.webView.clearFormData()
        this@Page.webView.clearHistory()

    }

    suspend fun clearHistory() = withContext(Dispatchers.Main) {

        this@Page.webView.clearHistory()

    }

    suspend fun clearAllCookies() = this.browser.clearAllCookies()

    /**
     * Emptying the list lets every host through again, because isHostAllowed treats an empty list
     * as no restriction.
     */
    fun clearHostAllowList() = synchronized(this.hostAllowList) {

        this.hostAllowList.clear()

    }

    /**
     * Cancels pending event emissions and callback-style evaluations. The WebView itself is not
     * destroyed.
     */
    override fun close() = this.scope.cancel()

    /**
     * Falls back to the current URL when no uri is given. The inner return gives "" from the whole
     * function when neither is available, and a missing cookie also gives "".
     */
    suspend fun cookie(uri: String? = null): String {

        return (uri ?: this.url() ?: return "").let { url ->

            return@let this.browser.cookieManager().getCookie(url) ?: ""

        }

    }

    /**
     * The ?. and || '' make the script yield an empty string when there is no root element, and a
     * null result also becomes "".
     */
    suspend fun content(): String {

        return this.evaluate("document.documentElement?.outerHTML || ''") ?: ""

    }

    /**
     * Suspends until EvaluateCallback resumes the continuation. The WebView must be called on the
     * main thread, and suspendCoroutine cannot be cancelled, so the caller waits for the callback.
     */
    suspend fun evaluate(javaScript: String): String? =
        withContext(Dispatchers.Main) {

            return@withContext suspendCoroutine { cont ->

                this@Page.webView.evaluateJavascript(javaScript, EvaluateCallback(cont))

            }

        }

    /**
     * Callback form of evaluate for callers without coroutines. It runs in the page scope, so
     * close cancels it, and the handler is invoked on the main thread.
     */
    fun evaluate(js: String, handler: (result: String?) -> Unit) {

        this.scope.launch {

            val result = this@Page.evaluate(js)

            withContext(Dispatchers.Main) {

                invokeCallback(handler, result)

            }

        }

    }

    /**
     * The object becomes visible to scripts under name only on pages loaded after this call.
     */
    @SuppressLint("JavascriptInterface")
    suspend fun exposeObject(name: String, obj: Any) {

        withContext(Dispatchers.Main) {

            this@Page.webView.addJavascriptInterface(obj, name)

        }

    }

    /**
     * Does nothing when there is no earlier history entry; goForward behaves the same way.
     */
    suspend fun goBack() = withContext(Dispatchers.Main) {

        if (this@Page.webView.canGoBack()) {

            this@Page.webView.goBack()

        }

    }

    suspend fun goForward() = withContext(Dispatchers.Main) {

        if (this@Page.webView.canGoForward()) {

            this@Page.webView.goForward()

        }

    }

    /**
     * Returns once the load has been requested, not when the page finishes. A blocked host is
     * never loaded and emitHostBlocked is launched instead.
     */
    suspend fun goto(uri: String, headers: Map<String, String> = mapOf()) =
        withContext(Dispatchers.Main) {

            this@Page.loaded.await()

            if (!this@Page.isHostAllowed(Uri.parse(uri))) {

                this@Page.scope.launch { this@Page.emitHostBlocked(uri) }

            } else {

                this@Page.webView.loadUrl(uri, headers)

            }

        }

    /**
     * Names this page to other code, for example to find it again among a browser's pages. It is
     * also the name the page's event bridge is exposed under.
     */
    override fun handle(): String = this.tag

    /**
     * Parks the page off the right edge of its container. With [animate] it slides there and
     * this returns once the slide has ended or was cancelled.
     */
    suspend fun hide(animate: Boolean) = withContext(Dispatchers.Main) {

        // Before layout the view's width is 0, so the screen width is used instead; an unlaid-out
        // page on a 1080 px wide screen moves 1080 px to the right.
        val width = if (this@Page.webView.width > 0) {

            this@Page.webView.width.toFloat()

        } else {

            this@Page.webView.resources.displayMetrics.widthPixels.toFloat()

        }
        // The current alpha is passed, so hiding moves the page without fading it.
        this@Page.slide(width, this@Page.webView.alpha, animate)

    }

    suspend fun isJavaScriptEnabled() = withContext(Dispatchers.Main) {

        return@withContext this@Page.webView.settings.javaScriptEnabled

    }

    /**
     * Each convenience overload follows redirects. The JSONObject overload sends the object's
     * string form as the body.
     */
    suspend fun request(method: String, uri: String, headers: Map<String, String>?) =
        this.request(method, uri, null, headers, true)

    suspend fun request(
        method: String,
        uri: String,
        data: String?
    ) = this.request(method, uri, data, null, true)

    suspend fun request(
        method: String,
        uri: String,
        data: JSONObject,
        headers: Map<String, String>?
    ) = this.request(method, uri, data.toString(), headers, true)

    suspend fun request(
        method: String,
        uri: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {

        // use closes the response even if reading fails. JSONObject.put replaces earlier values,
        // so a repeated header such as Set-Cookie keeps only its last value. A null body removes
        // the data key rather than storing null.
        this@Page._request(method, uri, data, headers, followRedirects).use { response ->

            val headers = JSONObject()

            response.headers.forEach { header ->

                headers.put(header.first, header.second)

            }

            return@use JSONObject()
                .put("status", response.code)
                .put("data", response.body?.string())
                .put("headers", headers)

        }

    }

    /**
     * Returns the page so further calls can be chained.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    suspend fun setAcceptThirdPartyCookies(accept: Boolean) = withContext(Dispatchers.Main) {

        this@Page.browser.cookieManager().setAcceptThirdPartyCookies(this@Page.webView, accept)
        return@withContext this@Page

    }

    fun setHostAllowList(allowed: List<String>) {
        this.clearHostAllowList()
        synchronized(this.hostAllowList) {

            this.hostAllowList.addAll(allowed)

        }
    }

    suspend fun setContent(html: String) {

        // Base64 keeps characters such as # or % in the HTML from being read as URL syntax by
        // loadData. NO_WRAP yields a single line, and toByteArray encodes as UTF-8.
        val data = Base64.encodeToString(html.toByteArray(), Base64.NO_WRAP)
        return withContext(Dispatchers.Main) {

            this@Page.webView.loadData(data, "text/html", "base64")

        }

    }

    /**
     * From Lollipop on, this suspends until SetCookieCallback resumes with the result. return@let
     * then leaves the block, so the deprecated synchronous call runs only on older versions.
     */
    suspend fun setCookie(uri: String, cookie: String) = withContext(Dispatchers.Main) {

        this@Page.browser.cookieManager().let { cm ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                return@let suspendCoroutine<Boolean?> { cont ->

                    cm.setCookie(uri, cookie, SetCookieCallback(cont))

                }

            }

            @Suppress("DEPRECATION")
            cm.setCookie(uri, cookie)

        }

    }

    suspend fun setDomStorageEnabled(enabled: Boolean) = withContext(Dispatchers.Main) {

        this@Page.webView.settings.domStorageEnabled = enabled

    }

    suspend fun setJavaScriptEnabled(enabled: Boolean) = withContext(Dispatchers.Main) {

        this@Page.webView.settings.javaScriptEnabled = enabled

    }

    suspend fun setUserAgent(userAgent: String) = withContext(Dispatchers.Main) {

        this@Page.webView.settings.userAgentString = userAgent

    }

    /**
     * Makes the page visible and brings it back from the right edge, fully opaque. With [animate]
     * it slides in and this returns once the slide has ended or was cancelled.
     */
    suspend fun show(animate: Boolean) = withContext(Dispatchers.Main) {

        // Visibility is set before the slide, so a page that was hidden by visibility can be seen
        // while it moves in.
        this@Page.webView.visibility = View.VISIBLE
        this@Page.slide(0f, 1f, animate)

    }

    /**
     * Null until the WebView has loaded something.
     */
    suspend fun url() = withContext(Dispatchers.Main) {

        this@Page.webView.url

    }

    suspend fun userAgent(): String = withContext(Dispatchers.Main) {

        this@Page.webView.settings.userAgentString

    }

    override fun view(): WebView = this.webView

    /**
     * The handler is registered before the listener is attached in the page. For target document
     * and type click, the script is document.addEventListener('click', (e) =>
     * MuppetPage_123.event(e.type)). target and type are inserted unescaped, so target must be a
     * valid JS expression. The listener lives only in the current document.
     */
    suspend fun addEventListener(
        target: String,
        type: String,
        handler: suspend (Emitter.Event<Any>) -> Unit
    ) {

        this.on(type, handler)

        val js = "${target}.addEventListener('${type}', (e) => ${this@Page.tag}.event(e.type))"
        this.evaluate(js)

    }

    // An empty allow list permits every host
    fun isHostAllowed(uri: Uri) = synchronized(this.hostAllowList) {

        // With ["example.com"]: example.com and a.example.com pass and badexample.com fails. A URI
        // without a host, such as mailto:, fails whenever the list is not empty.
        if (this.hostAllowList.size > 0) {

            return@synchronized this.hostAllowList.any { url ->

                // The host itself or one of its subdomains, so "example.com" does not allow "badexample.com"
                uri.host?.let { host -> host == url || host.endsWith(".$url") } ?: false

            }

        }

        return@synchronized true

    }

    /**
     * A true result tells the WebView not to load the URI itself. The checks are independent, so
     * one URI can trigger several: a mailto link on a restricted page emits hostblocked and still
     * opens the mail app.
     */
    fun handleUrl(uri: Uri): Boolean {

        var handled = false

        if (!this.isHostAllowed(uri)) {

            // Not in allowed list. block
            this.scope.launch { this@Page.emit(Event.hostblocked, uri) }
            handled = true

        }

        if (this.browser.opensExternally(uri)) {

            // Left to the device's browser or the app that handles it
            this.webView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            handled = true

        }

        // Matched as a prefix of the whole URI string, not as a parsed scheme; the tel check works
        // the same way.
        if (uri.toString().startsWith("mailto")) {

            this.webView.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            handled = true

        }

        if (uri.toString().startsWith("tel")) {

            this.webView.context.startActivity(Intent(Intent.ACTION_DIAL, uri))
            handled = true

        }

        return handled

    }

    /**
     * Each callback emits in the page scope, so event handlers do not run inside the WebView's
     * callback, and the default behaviour follows through super.
     */
    private fun setupWebChromeClient() {

        this.webView.webChromeClient = object : WebChromeClient() {

            override fun onCloseWindow(window: WebView?) {

                this@Page.scope.launch { this@Page.emitClose(window) }
                super.onCloseWindow(window)

            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {

                // Returning super's result leaves the WebView's default console handling in place.
                this@Page.scope.launch { this@Page.emitConsole(consoleMessage) }
                return super.onConsoleMessage(consoleMessage)

            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {

                this@Page.scope.launch { this@Page.emitProgress(newProgress) }
                super.onProgressChanged(view, newProgress)

            }

        }

    }

    /**
     * Every callback launches its emit and then calls super, so the WebView's default handling is
     * unchanged.
     */
    private fun setupWebViewClient() {

        this.webView.webViewClient = object : WebViewClient() {

            override fun onPageCommitVisible(view: WebView?, url: String?) {

                this@Page.scope.launch { emitVisible(this@Page, url) }
                super.onPageCommitVisible(view, url)

            }

            override fun onPageFinished(view: WebView?, url: String?) {

                this@Page.scope.launch { emitFinished(this@Page, url) }
                super.onPageFinished(view, url)

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                this@Page.scope.launch { emitStarted(this@Page, url) }
                super.onPageStarted(view, url, favicon)

            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

                this@Page.scope.launch { emitLocationChange(this@Page, url) }
                super.doUpdateVisitedHistory(view, url, isReload)

            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {

                // Only a failed navigation of the page itself is an error; failed subresources are not
                if (request?.isForMainFrame == true) {

                    // A null error is reported as WebViewClient.ERROR_UNKNOWN before
                    // navigationErrorCode maps it.
                    val code = navigationErrorCode(error?.errorCode ?: WebViewClient.ERROR_UNKNOWN)
                    this@Page.scope.launch { this@Page.emit(Event.error, code) }

                }
                super.onReceivedError(view, request, error)

            }

            // The WebView calls this off the main thread, which is why the blocking _request call
            // is allowed here. Returning super's result, null by default, lets the WebView fetch
            // the resource itself.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {

                // Opening of a page that navigates at once to the URL appended after it.
                val redirectHtml =
                    "<html><head><meta http-equiv=\"refresh\" content=\"0; url="

                if (this@Page.userScripts.isEmpty()) {

                    return super.shouldInterceptRequest(view, request)

                }

                // Only GET is fetched again, because WebResourceRequest carries no request body to
                // forward.
                request?.let { request ->

                    if (request.method.uppercase() == "GET") {

                        var response: Response? = null
                        // Scripts ["a()", "b()"] become <script>a()</script><script>b()</script>.
                        val js = "<script>${this@Page.userScripts.joinToString("</script><script>")}</script>"

                        try {

                            // The main frame is fetched without following redirects. If OkHttp
                            // followed them, the WebView would show the final content under the
                            // original URL; subresources follow redirects here.
                            response = this@Page._request(
                                request.method,
                                request.url.toString(),
                                null,
                                request.requestHeaders,
                                !request.isForMainFrame
                            )

                            // A 302 with Location /login becomes a page that refreshes to /login.
                            // The location is HTML-encoded so a quote in it cannot end the content
                            // attribute.
                            if (request.isForMainFrame && response.isRedirect && response.header("location") != null) {

                                val location = response.header("location")
                                response.close()
                                val redirect = "${redirectHtml}${TextUtils.htmlEncode("${location}")}\"/></head><body></body></html>"

                                return WebResourceResponse(
                                    "text/html",
                                    "utf-8",
                                    ByteArrayInputStream(redirect.toByteArray())
                                )

                            }

                            // Inject user scripts if html page
                            if (response.header("content-type", "")!!.startsWith("text/html", true)) {

                                // Stays null when there is no body, and the response then carries
                                // an empty stream.
                                var content: String? = null

                                // Inject into header if possible
                                response.body?.let { body ->

                                    val html = body.string()
                                    // Placement prefers </head>, then </body>, then </html>, and
                                    // otherwise appends the scripts. The tags are matched
                                    // case-insensitively, and replace changes every occurrence, so
                                    // a page with two </head> strings gets the scripts twice.
                                    val head = html.indexOf("</head>", 0, true)
                                    val body = html.indexOf("</body>", 0, true)

                                    content = when {
                                        head > -1 -> {
                                            html.replace(
                                                "</head>",
                                                "${js}</head>",
                                                true
                                            )
                                        }
                                        body > -1 -> {
                                            html.replace(
                                                "</body>",
                                                "${js}</body>",
                                                true
                                            )
                                        }
                                        html.indexOf("</html>", 0, true) > -1 -> {
                                            html.replace(
                                                "</html>",
                                                "${js}</html>",
                                                true
                                            )
                                        }
                                        else -> {
                                            html + js
                                        }
                                    }

                                }

                                // Headers whose name contains content-security-policy are dropped;
                                // a policy forbidding inline scripts would otherwise block the
                                // inserted ones. All other upstream headers are kept.
                                val headers = linkedMapOf<String, String>()
                                response.headers.forEach {

                                    if (!it.first.contains(
                                            "content-security-policy",
                                            true
                                        )
                                    ) {

                                        headers[it.first] = it.second

                                    }

                                }

                                // body.string() decoded the upstream charset, and the content is
                                // re-encoded as UTF-8, which matches the declared utf-8. The
                                // status code comes from the upstream response.
                                return WebResourceResponse(
                                    "",
                                    "utf-8",
                                    response.code,
                                    "OK",
                                    headers,
                                    content?.let {

                                        ByteArrayInputStream(it.toByteArray())

                                    } ?: ByteArrayInputStream("".toByteArray())
                                )

                            }

                            // Non-HTML responses are streamed through with their own content type
                            // and charset, with UTF-8 as the default. toMap keeps one value per
                            // header name.
                            return WebResourceResponse(
                                response.header("content-type", ""),
                                response.body?.contentType()?.charset()?.name() ?: "utf-8",
                                response.code,
                                "OK",
                                response.headers.toMap(),
                                response.body?.byteStream()
                            )

                        } catch (ex: Exception) {

                            // On any failure the response is closed and control falls through to
                            // super, so the WebView fetches the resource on its own.
                            response?.close()

                        }

                    }

                }

                return super.shouldInterceptRequest(view, request)

            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // A null request gives no URI, and the load proceeds unchanged.
                val uri : Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {

                    request.url

                } else {

                    null

                }

                return uri?.let { uri ->

                    this@Page.handleUrl(uri)

                } ?: false

            }

            // Overload used by API levels before Lollipop, where only the URL string is passed.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                return url?.let { url ->

                    val uri = Uri.parse(url)
                    return this@Page.handleUrl(uri)

                } ?: false

            }

        }

    }

    private suspend fun setupJSObject() {

        this.exposeObject(this.tag, JsEventBridge(this))
        // setupDomListeners runs on every started event, so each new document gets its listeners
        // again.
        this.on(Event.started, false) { this.setupDomListeners() }

    }

    /**
     * Moves the page to [translationX] and [alpha]. A running slide is cancelled first, so its
     * caller resumes before this one starts.
     */
    private suspend fun slide(translationX: Float, alpha: Float, animate: Boolean) {

        // Cancelling first also stops a running slide from overwriting the values set directly in
        // the non-animated branch.
        val animator = this.webView.animate()
        animator.cancel()

        if (!animate) {

            this.webView.translationX = translationX
            this.webView.alpha = alpha
            return

        }

        // The isActive check prevents resuming a continuation that was already cancelled or
        // resumed.
        suspendCancellableCoroutine { cont ->

            animator.translationX(translationX)
                .alpha(alpha)
                .setDuration(SLIDE_DURATION_MS)
                .setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationEnd(animation: Animator) {

                        if (cont.isActive) cont.resume(Unit)

                    }

                })
                .start()

        }

    }

    // Reported from a fresh coroutine, so a failing operationFailed handler does not report itself
    private fun operationFailed(error: Throwable) {

        // This scope is separate from the page scope, so failures are still reported after close.
        CoroutineScope(Dispatchers.Default).launch {

            this@Page.emit(Event.operationFailed, error.toString())

        }

    }

    /**
     * Blocking call, so callers run it on IO or on the WebView's request thread. An empty method
     * becomes GET and names are uppercased, so post becomes POST.
     */
    private fun _request(
        methodRaw: String,
        uri: String,
        data: String?,
        headers: Map<String, String>?,
        followRedirects: Boolean
    ): Response {

        val request = Request.Builder()
            .url(uri)
        val method = (if (methodRaw.isEmpty()) {

            "GET"

        } else {

            methodRaw

        }).uppercase()
        // A body is attached only for non-empty data. OkHttp's method() checks whether the method
        // permits or requires a body, so method and data must form a valid pair.
        val body = if (!data.isNullOrEmpty()) {

            data.toRequestBody()

        } else {

            null

        }
        request.method(method, body)

        // Accept-Encoding is left to OkHttp, which decompresses transparently only when it added
        // that header itself; a caller's value would yield compressed bytes.
        headers?.forEach { (name, value) ->

            if (!name.equals("Accept-Encoding", true)) {

                request.addHeader(name, value)

            }

        }

        // newBuilder shares the connection pool and interceptors while setting redirect handling
        // for this call only.
        return this.httpClient.newBuilder()
            .followRedirects(followRedirects)
            .build()
            .newCall(request.build())
            .execute()

    }

    companion object {
        /**
         * Length of the show and hide slides in milliseconds.
         */
        private const val SLIDE_DURATION_MS = 300L
    }

    enum class Event {
        console,
        close,
        domcontentloaded,
        started,
        finished,
        load,
        locationchange,
        domchange,
        progress,
        visible,
        hostblocked,
        error,
        operationFailed
    }

}
