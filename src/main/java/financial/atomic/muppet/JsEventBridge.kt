package financial.atomic.muppet

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * WebView JavaScript bridge to event handler.
 */
class JsEventBridge(private val page: Page) {

    /**
     * Trigger an event.
     *
     * @param type Event type.
     */
    @JavascriptInterface
    @Keep
    fun event(type: String): Job = page.scope.launch {
        // JavaScript bridge calls arrive off the main thread, so emitting goes through the page
        // scope.
        page.emit(type)
    }
}
