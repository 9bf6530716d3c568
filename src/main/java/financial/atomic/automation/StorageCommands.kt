/*
 * Implements the storage put and get automation commands against the Transact's _storage. Values
 * are stored as strings, and stored JSON object text is turned back into an object on read.
 */
package financial.atomic.automation

import financial.atomic.bridge.get
import financial.atomic.transact.Transact

import org.json.JSONObject

/**
 * Handle storagePut automation messages
 */
suspend fun storagePut(transact: Transact, json: JSONObject) {
    val key = json.getString("key")
    val value: String =
        try {
            // An object value is stored as its JSON text; any other value falls back to getString.
            json.getJSONObject("value").toString()
        } catch (_: org.json.JSONException) {
            json.getString("value")
        }

    transact._storage.set(key, value)
}

/**
 * Handle storageGet automation messages and emit the stored value
 */
suspend fun storageGet(transact: Transact, json: JSONObject) {
    val key = json.getString("key")
    val raw = transact._storage.get(key)

    // Text that parses as a JSON object is returned as an object; otherwise the raw stored value
    // is returned unchanged.
    val parsed: Any? = try { JSONObject(raw ?: "") } catch (_: org.json.JSONException) { raw }
    val response = JSONObject()
        .put("key", key)
        .put("value", parsed)

    transact.emit(Transact.Event.STORAGE_RESPONSE, response)
}
