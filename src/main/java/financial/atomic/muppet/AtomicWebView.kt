/*
 * Builds the browsers injected beside the main one. Their pages open app-store and other listed
 * hosts in the app that handles them instead of loading them.
 */
package financial.atomic.muppet

import android.content.Context
import android.webkit.WebView

class AtomicWebView {

    /**
     * Creates a browser; add its view to a parent and its pages' WebViews show there.
     *
     * @param openInBrowser hosts, or parents of hosts, opened outside, matched as written.
     * @param outboundHostnameCaseInsensitive hosts, or parents of hosts, opened outside, matched
     * ignoring case.
     * @param debuggable makes the WebViews inspectable; false leaves inspection as it was.
     */
    fun create(
        context: Context,
        openInBrowser: List<String>,
        outboundHostnameCaseInsensitive: List<String>,
        debuggable: Boolean,
    ): Browser {
        // Inspection is process-wide, so turning it off here would also hide the main browser
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        return Browser(context) { uri ->
            val host = uri.host ?: return@Browser false
            openInBrowser.any { host == it || host.endsWith(".$it") } ||
                outboundHostnameCaseInsensitive.any { host.equals(it, true) || host.endsWith(".$it", true) }
        }
    }
}
