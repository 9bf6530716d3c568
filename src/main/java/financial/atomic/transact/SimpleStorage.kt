/*
 * Implements TransactStorage on a private SharedPreferences file: set writes the value, or deletes
 * the key when the value is null, and get returns the stored string or the caller's default when
 * the key is absent.
 */
package financial.atomic.transact

import android.content.Context
import androidx.annotation.Keep

/**
 * Stores key and value in plain SharedPreferences.
 */
@Keep
class SimpleStorage(
    context: Context
): TransactStorage {
    private val pref = context.getSharedPreferences(
        "financial.atomic.transact.storage", Context.MODE_PRIVATE)

    override suspend fun set(key: String, value: String?) {
        synchronized(pref) {
            pref.edit().apply {
                if (value != null) {
                    putString(key, value)
                } else {
                    remove(key)
                }
                // The disk write is queued asynchronously, but the in-memory preferences already
                // hold the change, so a following get sees it at once.
                apply()
            }
        }
    }

    override suspend fun get(key: String, default: String?): String? {
        return pref.getString(key, default)
    }
}
