/*
 * Owns one Transact overlay on an Activity. present attaches the container, registers back,
 * broadcast, memory and lifecycle hooks, and records an undo action for most of them. It also
 * wires the Transact events that close the overlay. disposeSession runs the recorded undo actions
 * once, detaches the container and destroys Transact, and hide schedules it on Main. Back presses
 * go first to Transact's loading state, then to WebViews in the content slot from the top-most
 * child down.
 */
package financial.atomic.transact

import android.app.Activity
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import financial.atomic.bridge.BackCallbackRemover
import financial.atomic.bridge.ComponentCallbacksUnregisterer
import financial.atomic.bridge.ObserverRemover
import financial.atomic.bridge.ReceiverUnregisterAction
import financial.atomic.bridge.SessionLifecycleObserver
import financial.atomic.bridge.TransactBackCallback
import financial.atomic.log.Logger
import financial.atomic.log.findParkedView
import financial.atomic.sheet.SheetPresenterLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One Transact session's UI and lifecycle, anchored to an Activity. Owns the presentation-layer
 * container and every Activity-anchored side effect (back callback, broadcast receiver, component
 * callbacks, lifecycle observers) so they can be torn down together.
 */
internal class OverlaySession(
    val activity: Activity,
    val transact: Transact,
    val container: SheetPresenterLayout,
) {
    /**
     * Undo actions recorded by present in registration order; run and cleared by disposeSession.
     */
    private val disposers = mutableListOf<() -> Unit>()
    /**
     * Guards against repeated teardown, since CLOSE, FINISH, CLEANUP_APPLICATION and the
     * early-close handler can all reach disposeSession.
     */
    private var disposed = false

    /**
     * Offers a back press first to the loading state, then to the top-most visible WebView in the
     * content slot that is not parked. Returns true if it was consumed.
     */
    fun deliverBackPress(): Boolean {
        if (transact.handleLoadingBackPress()) return true
        val content = container.content
        // Iterates from the last child, which draws on top, so the front-most WebView gets the
        // back press first.
        for (i in content.childCount - 1 downTo 0) {
            val child = content.getChildAt(i)
            // Parked views are skipped even when they contain a WebView.
            if (findParkedView(child) != null) continue
            val webView = findWebView(child) ?: continue
            // A WebView must be visible, have alpha above zero and consume the key. A visible
            // WebView with alpha 0 is passed over, and the next lower child is tried.
            if (webView.visibility == View.VISIBLE &&
                !(webView.alpha <= 0f) &&
                webView.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            ) {
                return true
            }
        }
        return false
    }

    /** Closes the overlay, hopping onto Main since the caller may be on another dispatcher. */
    fun hide() {
        // Launched in Transact's scope, so teardown happens after hide returns rather than inline.
        transact._scope.launch(Dispatchers.Main) {
            disposeSession()
        }
    }

    /**
     * Runs every disposer captured during [present], detaches the container from the host window
     * and destroys the underlying [Transact]. No-op if already disposed.
     */
    fun disposeSession() {
        if (disposed) return
        // Set before the disposers run, so a disposer that re-enters disposeSession returns at
        // once.
        disposed = true
        for (disposer in disposers) {
            // Each disposer is isolated, so one that throws does not stop the later ones, the
            // detach or the destroy.
            runCatching { disposer() }
        }
        disposers.clear()
        container.detach()
        transact.destroy()
    }

    /**
     * Attaches the container to the Activity, then registers the Activity-anchored listeners
     * and the Transact event handlers that hide or tear down the overlay.
     */
    fun present() {
        container.attachTo(activity)

        // Dismiss on back press.
        val backOwner = activity as? OnBackPressedDispatcherOwner
        if (backOwner != null) {
            val backCallback = TransactBackCallback(this, backOwner)
            backOwner.onBackPressedDispatcher.addCallback(backCallback)
            disposers += BackCallbackRemover(backCallback)
        }

        // Receives SDK events broadcast on ACTION_EVENT; not exported.
        val receiver = OverlayEventReceiver(this)
        val intentFilter = IntentFilter(Transact.ACTION_EVENT)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
        ContextCompat.registerReceiver(activity, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        disposers += ReceiverUnregisterAction(this, receiver)

        // React to memory pressure: from RUNNING_LOW on, drop the WebViews' in-memory caches.
        val trimCallbacks = MemoryTrimCallbacks(this)
        activity.application.registerComponentCallbacks(trimCallbacks)
        disposers += ComponentCallbacksUnregisterer(this, trimCallbacks)

        // Clean up the registered receiver when the host is destroyed (see [CleanupObserver]).
        if (activity is LifecycleOwner) {
            // Not recorded in disposers, so CleanupObserver stays on the lifecycle after
            // disposeSession.
            activity.lifecycle.addObserver(CleanupObserver)
        }

        // Session lifecycle observer; removed again by disposeSession().
        if (activity is LifecycleOwner) {
            val backgroundObserver = SessionLifecycleObserver(this)
            activity.lifecycle.addObserver(backgroundObserver)
            disposers += ObserverRemover(activity, backgroundObserver)
        }

        // Hide on CLOSE and FINISH.
        transact.on(Transact.Event.CLOSE) { hide() }
        transact.on(Transact.Event.FINISH) { hide() }

        // Tear down once the web app signals cleanup.
        transact.once(Transact.Event.CLEANUP_APPLICATION) {
            disposeSession()
        }

        // If the session closes before it ever initialized, tear it down on the main looper.
        transact.once(Transact.Event.CLOSE) {
            // A recorded initialization time means the session did initialize, so the regular
            // CLOSE handler is enough.
            if (transact.timingRecorder.msTimeToInitialize != null) return@once
            // Posted to the main looper so teardown runs on the UI thread after the current event
            // handler returns.
            Handler(Looper.getMainLooper()).post {
                Logger.info(
                    "TransactOverlay",
                    "Closed before initializing -> tearing down the overlay",
                )
                disposeSession()
            }
        }
    }

    companion object {
        /** Depth-first search for a [WebView] in a view tree. Null if none. */
        internal fun findWebView(view: View): WebView? {
            // Pre-order search: the view itself is checked first, then each child subtree is
            // searched fully in index order before the next child.
            if (view is WebView) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    findWebView(view.getChildAt(i))?.let { return it }
                }
            }
            return null
        }
    }
}
