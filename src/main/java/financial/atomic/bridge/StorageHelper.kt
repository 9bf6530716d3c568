/*
 * Serves storage messages from the page with the Transact's key-value storage. A put saves a
 * string under the message's key. A get reads that key and replies with a STORAGE_RESPONSE event
 * carrying the key and value.
 */
package financial.atomic.bridge

import financial.atomic.transact.Transact
import org.json.JSONException
import org.json.JSONObject

object StorageHelper {
    suspend fun storagePut(
        transact: Transact,
        json: JSONObject
    ) {
        val key = json.getString("key")
        // An object value is saved as its JSON text. Any other value falls back to getString, so
        // both kinds end up stored as strings.
        val value = try {
            json.getJSONObject("value").toString()
        } catch (_: JSONException) {
            json.getString("value")
        }

        transact._storage.set(key, value)
    }

    suspend fun storageGet(
        transact: Transact,
        json: JSONObject
    ) {
        val key = json.getString("key")
        val value = transact._storage.get(key)
        // Parse as JSON when valid, else send the stored string back
        val valueObj: Any? = try { JSONObject(value ?: "") } catch (_: JSONException) { value }

        transact.emit(
            Transact.Event.STORAGE_RESPONSE,
            JSONObject().put("key", key).put("value", valueObj)
        )
    }
}
