/*
 * Manages one Transact overlay on an activity from start to end. present() attaches the container
 * and registers a back callback, a receiver, memory callbacks and a lifecycle observer, storing an
 * undo lambda for each. CLOSE and FINISH only hide the container. The first CLEANUP_APPLICATION
 * runs every undo, then detaches the container and destroys transact.
 */
package financial.atomic.transact

import android.app.Activity
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import financial.atomic.backpress.ActivityLifecycleObserver
import financial.atomic.backpress.TransactBackCallback
import financial.atomic.overlay.OverlayLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TransactSession(
  val activity: Activity,
  val transact: Transact,
  val container: OverlayLayout,
) {
  /**
   * Holds one undo per registration that actually happened; skipped registrations add nothing.
   */
  private val callbacks = ArrayList<() -> Unit>()
  private var disposed = false

  fun present() {
    container.attachTo(activity)

    registerBackCallback()
    registerEventReceiver()
    registerMemoryCallbacks()
    registerLifecycleObserver()

    // Remove on certain web events
    transact.on(Transact.Event.CLOSE) { hide() }
    transact.on(Transact.Event.FINISH) { hide() }

    transact.once(Transact.Event.CLEANUP_APPLICATION) {
      // Makes sure a repeated cleanup cannot unregister twice or destroy transact again.
      if (disposed) return@once
      disposed = true

      // Each undo is isolated, so one that throws doesn't stop the rest or the detach.
      callbacks.forEach {
        try {
          it.invoke()
        } catch (_: Throwable) {}
      }
      callbacks.clear()

      container.detach()
      transact.destroy()
    }
  }

  internal fun hide() {
    // Posts to Dispatchers.Main so that callers on any thread can change the view's visibility.
    transact._scope.launch(Dispatchers.Main) {
      container.visibility = View.GONE
    }
  }

  internal fun deliverBackPress(): Boolean {
    // Offer the back press to the topmost visible, on-screen web view
    for (i in container.childCount - 1 downTo 0) {
      val child = container.getChildAt(i)
      val webView = findWebView(child) ?: continue
      val width = container.width.toFloat()
      // On-screen means visible, not fully transparent, and x within [0, width); for example, with
      // a width of 1080, a web view at x = 1080 is skipped.
      if (webView.visibility == View.VISIBLE && webView.alpha > 0f && webView.x >= 0f && webView.x < width &&
        webView.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
      ) return true
    }
    return false
  }

  private fun registerBackCallback() {
    // Without a dispatcher owner, no back callback or undo is registered.
    if (activity !is OnBackPressedDispatcherOwner) return
    val callback = TransactBackCallback(this, activity)
    activity.onBackPressedDispatcher.addCallback(callback)
    callbacks.add { removeBackCallback(callback) }
  }

  private fun removeBackCallback(callback: TransactBackCallback) {
    callback.remove()
  }

  private fun registerEventReceiver() {
    val receiver = EventReceiver(this)
    val filter = IntentFilter(Transact.ACTION_EVENT)

    ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    callbacks.add { unregisterEventReceiver(receiver) }
  }

  private fun unregisterEventReceiver(receiver: EventReceiver) {
    try {
      // Swallows the exception thrown when the receiver is already unregistered.
      activity.unregisterReceiver(receiver)
    } catch (_: IllegalArgumentException) {}
  }

  private fun registerMemoryCallbacks() {
    val memoryCallbacks = MemoryCallbacks(this)
    activity.application.registerComponentCallbacks(memoryCallbacks)
    callbacks.add { unregisterMemoryCallbacks(memoryCallbacks) }
  }

  private fun unregisterMemoryCallbacks(callbacks: MemoryCallbacks) {
    activity.application.unregisterComponentCallbacks(callbacks)
  }

  private fun registerLifecycleObserver() {
    if (activity !is LifecycleOwner) return
    val observer = ActivityLifecycleObserver(this)
    activity.lifecycle.addObserver(observer)
    callbacks.add { removeLifecycleObserver(activity, observer) }
  }

  private fun removeLifecycleObserver(
    activity: LifecycleOwner,
    observer: ActivityLifecycleObserver,
  ) {
    activity.lifecycle.removeObserver(observer)
  }

  /**
   * Depth-first search that returns the first WebView in child order; WebView is tested first
   * because it is itself a ViewGroup.
   */
  internal fun findWebView(view: View): WebView? {
    when (view) {
      is WebView -> return view
      is ViewGroup -> {
        for (i in 0 until view.childCount) {
          val child = view.getChildAt(i)
          val webView = findWebView(child)
          if (webView != null) return webView
        }
      }
    }

    return null
  }
}
