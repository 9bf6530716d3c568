/*
 * Responds to system memory pressure for a session. At running-low trim levels and above, it logs
 * a memory-warning event through Transact and clears each web view's cache in the overlay
 * container.
 */
package financial.atomic.transact

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import org.json.JSONObject

internal class MemoryCallbacks(private val session: TransactSession): ComponentCallbacks2 {
  override fun onTrimMemory(level: Int) {
    // Lower levels, such as TRIM_MEMORY_RUNNING_MODERATE, return early.
    if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return

    val message = JSONObject()
    message.put("type", "memory-warning")
    message.put("level", level)

    session.transact.dispatchEvent(Transact.Event.LOG.value, message)

    for (i in 0 until session.container.childCount) {
      val view = session.container.getChildAt(i)
      // Passing false clears the in-memory cache but keeps the disk files.
      session.findWebView(view)?.clearCache(false)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
  }

  override fun onLowMemory() {
  }
}
