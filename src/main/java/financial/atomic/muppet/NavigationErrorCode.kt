/*
 * Names the WebView's navigation error codes for the page's error event, so listeners can tell a
 * transient network error ("error-timeout", "error-io", ...) from others.
 */
package financial.atomic.muppet

import android.webkit.WebViewClient

/**
 * Maps a WebViewClient ERROR_ code to its kebab-case name; an unknown code becomes
 * "error-unknown".
 */
internal fun navigationErrorCode(code: Int): String =
    when (code) {
        WebViewClient.ERROR_HOST_LOOKUP -> "error-host-lookup"
        WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> "error-unsupported-auth-scheme"
        WebViewClient.ERROR_AUTHENTICATION -> "error-authentication"
        WebViewClient.ERROR_PROXY_AUTHENTICATION -> "error-proxy-authentication"
        WebViewClient.ERROR_CONNECT -> "error-connect"
        WebViewClient.ERROR_IO -> "error-io"
        WebViewClient.ERROR_TIMEOUT -> "error-timeout"
        WebViewClient.ERROR_REDIRECT_LOOP -> "error-redirect-loop"
        WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "error-unsupported-scheme"
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "error-failed-ssl-handshake"
        WebViewClient.ERROR_BAD_URL -> "error-bad-url"
        WebViewClient.ERROR_FILE -> "error-file"
        WebViewClient.ERROR_FILE_NOT_FOUND -> "error-file-not-found"
        WebViewClient.ERROR_TOO_MANY_REQUESTS -> "error-too-many-requests"
        WebViewClient.ERROR_UNSAFE_RESOURCE -> "error-unsafe-resource"
        else -> "error-unknown"
    }
