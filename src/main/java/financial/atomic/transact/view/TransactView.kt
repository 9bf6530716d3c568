/*
 * A transparent WebView that sits over the host app. It reports the first touch-down to the SDK's
 * timing recorder once, and it turns the Back key into an SDK event instead of letting the WebView
 * handle it. Both hooks reach the SDK through the Transact instance passed in, and that instance
 * also supplies the view's context.
 */
package financial.atomic.transact.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import financial.atomic.log.Logger
import financial.atomic.transact.Transact

/**
 * The transparent, overlay-mode WebView. It renders only the web layer
 * (transparent background), so the app's content behind it stays visible.
 *
 * System Back presses are converted into `Event.BACK`.
 */
@SuppressLint("ViewConstructor")
class TransactView(val transact: Transact) : WebView(transact.context) {

    /**
     * Set to true on the first ACTION_DOWN and never reset, so markFirstInteraction runs at most
     * once for each view.
     */
    private var firstInteractionRecorded = false

    init {
        // API 30+: exclude this overlay WebView and its descendants from the
        // Content Capture service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        // Transparent background lets the app's underlying content show through.
        setBackgroundColor(Color.TRANSPARENT)
    }

    // Records the first user touch reaching the SDK's web layer. Observation
    // only — we never consume or alter the event, so the touch always continues
    // to the WebView's normal handling.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, because it marks the start of a gesture.
        if (!firstInteractionRecorded && ev.action == MotionEvent.ACTION_DOWN) {
            firstInteractionRecorded = true
            transact.timingRecorder.markFirstInteraction(transact._scope)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug("TRANSACT_VIEW", "BACK BUTTON PRESSED")
            transact.dispatchEvent(Transact.Event.BACK.value)
            // Returning true reports the key as consumed and skips WebView's own handling, while
            // every other key falls through to it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
