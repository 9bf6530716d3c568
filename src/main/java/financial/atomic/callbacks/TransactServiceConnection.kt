/*
 * Connects a TransactActivity to the Transact that the bound service holds for the activity's
 * instanceId. Once connected, it moves that Transact's views and loading overlay into the
 * activity's TransactLayout, themes and animates the sheet, and turns the Transact's CLOSE and
 * FINISH events into activity results. The activity's instanceId must be set before binding.
 * serviceBound is set true only when every check passes, and false again on disconnect.
 */
package financial.atomic.callbacks

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.FrameLayout

import androidx.core.view.WindowCompat

import financial.atomic.log.Logger
import financial.atomic.binding.ServiceBinder
import financial.atomic.muppet.Emitter
import financial.atomic.transact.R
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity

import org.json.JSONObject

/**
 * Connection to TransactService that attaches the Transact's views to the activity.
 */
class TransactServiceConnection(
    private val activity : TransactActivity
) : ServiceConnection {

    /**
     * Called when the service connection is established. Attaches the Transact's views to the UI,
     * prepares the sheet, registers event listeners, and marks the connection as bound.
     * Cancels the activity if the binder or the Transact is missing.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder or a binder of any other type ends the activity with RESULT_CANCELED
        // before anything is stored on it.
        val serviceBinder = binder as? ServiceBinder ?: run {
            Logger.warn("TransactActivity", "onServiceConnected: unexpected binder type")
            activity.setResult(RESULT_CANCELED)
            activity.finish()
            return
        }

        val service = serviceBinder.getService()
        // The service is stored before the instanceId and Transact checks, so activity.service
        // stays set even when one of those checks cancels the activity.
        activity.service = service

        val instanceId = activity.instanceId ?: run {
            Logger.warn("TransactActivity", "onServiceConnected: missing instanceId extra -> canceling activity")
            activity.setResult(RESULT_CANCELED)
            activity.finish()
            return
        }

        // Retrieve the actual Transact for this instanceId. If missing, we must not create a new one here
        val transact = service.getTransact(instanceId)
        if (transact == null) {
            Logger.warn("TransactActivity", "onServiceConnected: no Transact for instanceId=$instanceId (likely process death re-creation) -> canceling activity")
            activity.setResult(RESULT_CANCELED)
            activity.finish()
            return
        }

        // Attach all Transact views into the activity
        val views = service.getAllTransactViews(instanceId)
        val layout = activity.findViewById<FrameLayout>(R.id.TransactLayout)
        for (v in views) {
            (v.parent as? android.view.ViewGroup)?.removeView(v)
            layout.addView(v)
        }

        // Attach the loading overlay above the views.
        val loadingView = transact.loadingOverlayView()
        if (loadingView != null) {
            (loadingView.parent as? android.view.ViewGroup)?.removeView(loadingView)
            layout.addView(loadingView)
        }

        // Match the sheet's surface theme (dark/light) to the Transact.
        (activity.sheet)?.let { sheet ->
            val isDarkSurface = transact.darkSurface
            sheet.setSurfaceDark(isDarkSurface)
            // When the surface is dark, the navigation bar uses light icons.
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .isAppearanceLightNavigationBars = !isDarkSurface
            // When sheet is null, none of the theming or animation happens, but the Transact is
            // still attached below.
            sheet.animateIn(activity.shouldAnimateIn)
        }

        // Attach the Transact and wire events unless it is paused
        activity.transact = transact

        // A paused Transact gets no new CLOSE or FINISH listeners. serviceBound is still set to
        // true.
        if (!activity.transact.isPaused) {
            // once means this listener runs at most one time. CLOSE maps to RESULT_CANCELED, and
            // the event's reason is copied into the result Intent.
            activity.transact.once(Transact.Event.CLOSE) { event: Emitter.Event<JSONObject> ->
                val result = Intent()
                // If the event has no data, the reason extra is null.
                result.putExtra("reason", event.data?.optString("reason"))
                activity.setResult(RESULT_CANCELED, result)
                activity.finish()
            }

            // FINISH maps to RESULT_OK, and the event's taskId string is carried back to the
            // caller.
            activity.transact.once(Transact.Event.FINISH) { event: Emitter.Event<JSONObject> ->
                val result = Intent()
                result.putExtra("taskId", event.data?.optString("taskId"))
                activity.setResult(RESULT_OK, result)
                activity.finish()
            }
        }
        // Reached only when none of the early returns above fired.
        activity.serviceBound = true
    }

    /**
     * Called when the service connection is lost.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the flag is cleared; the attached views, service and transact references are left
        // on the activity.
        activity.serviceBound = false
    }
}
