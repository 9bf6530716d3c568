/*
 * TransactActivity's receiver for the SDK's app-local broadcasts. DISMISS for the Activity's
 * instance, or for no instance, finishes the Activity; CARD_ADDED_BY_SDK is handed to the page.
 * Broadcasts for another instance are ignored.
 */
package financial.atomic.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import org.json.JSONObject

class EventReceiver(private val activity: TransactActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent, extras or type, or an unknown type, is ignored.
        val type = intent?.extras?.getString("type") ?: return
        val eventInstanceId = intent.extras?.getString("instanceId")
        if (eventInstanceId != null && eventInstanceId != activity.instanceId) return

        when (type) {
            "DISMISS" -> activity.finish()
            "CARD_ADDED_BY_SDK" -> {
                // A card event without data, or before the Transact is attached, is dropped.
                val data = intent.extras?.getString("data") ?: return
                if (activity.serviceBound) {
                    activity.transact.dispatchEvent(Transact.Event.CARD_ADDED_BY_SDK.value, JSONObject(data))
                }
            }
        }
    }
}
