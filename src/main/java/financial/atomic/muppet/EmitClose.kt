/*
 * Forwards the close event, with a possibly null WebView, through Page.emit.
 */
package financial.atomic.muppet

import android.webkit.WebView

internal suspend inline fun Page.emitClose(
    webview: WebView?,
) = emit(Page.Event.close, webview)
