package financial.atomic.muppet

import android.webkit.CookieManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Cookie interceptor.
 *
 * @param manager the cookie store of the WebViews the requests share a session with.
 */
class CookieInterceptor(private val manager: CookieManager) : Interceptor {

    /**
     * Sends the WebView's cookies for this URL and stores any returned, so both share one session.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = manager.getCookie(request.url.toString())?.let {
            chain.proceed(
                request.newBuilder()
                    .addHeader("Cookie", it)
                    .build()
            )
        } ?: chain.proceed(request)

        // Each Set-Cookie header is stored separately, under the request URL.
        response.headers.toMultimap()["Set-Cookie"]?.forEach {
            manager.setCookie(request.url.toString(), it)
        }

        return response
    }
}
