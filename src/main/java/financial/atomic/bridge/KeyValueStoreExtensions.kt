/*
 * Reads a stored value without a scope, which is how the page's storage-get command asks for it.
 */
package financial.atomic.bridge

internal suspend fun KeyValueStore.get(key: String): String? = get(key, null)
