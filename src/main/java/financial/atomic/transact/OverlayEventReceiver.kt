/*
 * Handles broadcasts for one overlay session. It reads the "type" extra and drops intents
 * addressed to a different Transact instance. On DISMISS it hides the session, and on
 * CARD_ADDED_BY_SDK it forwards the JSON data as a Transact event. Intents that carry no
 * instanceId extra are accepted by every session.
 */
package financial.atomic.transact

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal class OverlayEventReceiver(private val session: OverlaySession) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        if (intent == null) return
        // Intents without a type extra are ignored.
        val type = intent.extras?.getString("type") ?: return
        val eventInstanceId = intent.extras?.getString("instanceId")
        if (eventInstanceId != null && eventInstanceId != session.transact.instanceId) {
            // This broadcast is for a different instance and should be ignored.
            return
        }
        if (type == "DISMISS") {
            session.hide()
        } else if (type == "CARD_ADDED_BY_SDK") {
            // A CARD_ADDED_BY_SDK broadcast without a data extra is dropped silently.
            val data = intent.extras?.getString("data") ?: return
            session.transact.dispatchEvent(Transact.Event.CARD_ADDED_BY_SDK.value, JSONObject(data))
        }
    }
}
