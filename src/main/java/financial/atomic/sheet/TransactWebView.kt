/*
 * Binds a MuppetWebView to a Transact. The first touch-down is reported once to the transact's
 * timing recorder, and the back key is turned into a BACK event sent to the transact in place of
 * the default handling.
 */
package financial.atomic.sheet

import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import financial.atomic.log.Logger
import financial.atomic.muppet.MuppetWebView
import financial.atomic.transact.Transact

/**
 * The [MuppetWebView] bound to a [Transact]: it records the first touch and
 * forwards the back key to [transact].
 */
internal class TransactWebView(val transact: Transact) : MuppetWebView(transact.context) {

    /**
     * Set on the first ACTION_DOWN and never reset, so markFirstInteraction runs at most once per
     * view.
     */
    private var interacted: Boolean = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!interacted && ev.action == MotionEvent.ACTION_DOWN) {
            interacted = true
            this.transact.timingRecorder.markFirstInteraction(this.transact._scope)
        }
        return super.dispatchTouchEvent(ev)
    }

    init {
        // Content capture for this view and its descendants is turned off on API 30 and later,
        // where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS)
        }
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug("TRANSACT_VIEW", "BACK BUTTON PRESSED")
            transact.dispatchEvent(Transact.Event.BACK.value)
            // Consume the event: the transact handles it.
            return true
        }
        // Every other key keeps the web view's default handling.
        return super.onKeyDown(keyCode, event)
    }
}
