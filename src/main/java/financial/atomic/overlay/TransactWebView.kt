/*
 * The main Transact WebView has a transparent background. It records the first touch-down once
 * through the timing recorder and turns the back key into a BACK event dispatched to the Transact.
 */
package financial.atomic.overlay

import android.graphics.Color
import android.view.MotionEvent
import android.view.KeyEvent
import android.webkit.WebView
import financial.atomic.transact.Transact

class TransactWebView(val transact: Transact) : WebView(transact.context) {

    private var interacted = false

    init {
        // Transparent background
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The interacted flag limits the mark to the first ACTION_DOWN in this view's lifetime;
        // later touches pass straight through.
        if (!interacted && ev.action == MotionEvent.ACTION_DOWN) {
            interacted = true
            transact.timingRecorder.markFirstInteraction(transact._scope)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                transact.dispatchEvent(Transact.Event.BACK.value)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

}
