/*
 * Registered per session as application component callbacks. On a trim at or above
 * TRIM_MEMORY_RUNNING_LOW, it logs a memory-warning event carrying the level and clears the
 * in-memory cache of the first WebView found under each child of the content slot.
 */
package financial.atomic.transact

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import org.json.JSONObject

internal class MemoryTrimCallbacks(private val session: OverlaySession) : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
        // Milder levels return early; for example TRIM_MEMORY_RUNNING_MODERATE is below
        // RUNNING_LOW.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        val payload = JSONObject()
        payload.put("type", "memory-warning")
        payload.put("level", level)
        session.transact.dispatchEvent(Transact.Event.LOG.value, payload)
        // Clear the in-memory cache (not the disk files) of every WebView under the content slot.
        val content = session.container.content
        for (i in 0 until content.childCount) {
            OverlaySession.findWebView(content.getChildAt(i))?.clearCache(false)
        }
    }

    // Required by the interface; nothing to do.
    override fun onConfigurationChanged(newConfig: Configuration) {}

    /**
     * Memory relief comes only from onTrimMemory.
     */
    override fun onLowMemory() {}
}
