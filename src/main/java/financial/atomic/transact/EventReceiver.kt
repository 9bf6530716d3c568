/*
 * Turns broadcasts for a session into actions: DISMISS hides the overlay, and CARD_ADDED_BY_SDK
 * forwards its JSON data through Transact.
 */
package financial.atomic.transact

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal class EventReceiver(private val session: TransactSession): BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // An intent without extras or a type string is ignored.
    val type = intent?.extras?.getString("type") ?: return
    when (type) {
      "DISMISS" -> {
        session.hide()
      }
      "CARD_ADDED_BY_SDK" -> {
        val data = intent.extras?.getString("data") ?: return
        session.transact.dispatchEvent(Transact.Event.CARD_ADDED_BY_SDK.value, JSONObject(data))
      }
    }
  }
}
