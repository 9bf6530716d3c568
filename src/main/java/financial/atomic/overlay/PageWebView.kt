/*
 * A WebView for one page opened by the Transact, built on the context of the Transact view's
 * parent when there is one. It ignores touches while it is fully transparent or slid past its own
 * width. The back key walks history, or else closes the page and hides the Transact container only
 * if no other visible WebView remains under TransactLayout.
 */
package financial.atomic.overlay

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import financial.atomic.muppet.inter.Page
import financial.atomic.transact.R
import financial.atomic.transact.Transact

class PageWebView(val transact: Transact) : WebView(resolveContext(transact)) {

    companion object {
        /** Returns the context of the Transact view's parent if available, else the Transact's context. */
        private fun resolveContext(transact: Transact): Context {
            val parentView = transact.view().parent as? View
            return parentView?.context ?: transact.context
        }

        /**
         * Hides the Transact container only when no page WebViews are still visible.
         */
        fun hideTransactIfIdle(view: PageWebView) {
            val activity = view.context as? Activity ?: return
            val rootView = activity.findViewById<FrameLayout>(R.id.TransactLayout) ?: return
            // run makes this view the dispatch receiver of the extension, so this@PageWebView
            // inside it is the view being closed, and the search skips it.
            if (view.run { rootView.hasVisibleWebView() }) return
            Transact.hideTransact(view.context)
        }
    }

    lateinit var page: Page<out WebView>

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Before layout, width is 0, so the screen width stands in; on a 1080px display,
        // translationX 1080 makes the touch fall through.
        val viewWidth = if (width > 0) width.toFloat() else context.resources.displayMetrics.widthPixels.toFloat()
        if (alpha == 0f || translationX >= viewWidth) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Go back in history; without history, close the page and hide the container if idle
                if (canGoBack()) {
                    goBack()
                } else {
                    page.close()
                    // Posted so the idle check runs on a later pass of the UI thread rather than
                    // inside this key handler.
                    post { hideTransactIfIdle(this) }
                }
                true
            }
            KeyEvent.KEYCODE_FORWARD -> {
                if (canGoForward()) {
                    goForward()
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun View.hasVisibleWebView(): Boolean {
        // Counts any other WebView that is not fully transparent and is VISIBLE; children are
        // searched depth-first.
        if (this is WebView && this !== this@PageWebView && alpha > 0f && visibility == View.VISIBLE) {
            return true
        }
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                if (getChildAt(i).hasVisibleWebView()) return true
            }
        }
        return false
    }

}
