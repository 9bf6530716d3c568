/*
 * The object the hosted page reaches as `TransactEvents`. Each call names an event by its wire
 * value (for example "atomic-transact-launch") with a JSON payload, and is emitted on the
 * Transact on the main thread, where its handlers touch views.
 */
package financial.atomic.bridge

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import financial.atomic.transact.EmitEventCoroutine
import financial.atomic.transact.Transact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TransactJsBridge(internal val transact: Transact) {

    /**
     * Emits [eventName] with [payload] parsed as a JSON object; a blank payload is an empty object.
     * An unknown event name is logged and dropped by [EmitEventCoroutine].
     */
    @JavascriptInterface
    @Keep
    fun postMessage(eventName: String, payload: String?) {
        val data = if (payload.isNullOrBlank()) JSONObject() else JSONObject(payload)
        transact._scope.launch(Dispatchers.Main) { EmitEventCoroutine(this@TransactJsBridge, eventName, data).run() }
    }
}
