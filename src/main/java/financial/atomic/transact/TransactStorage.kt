package financial.atomic.transact

/**
 * A storage mechanism for key-value pairs.
 *
 * Implementations store and retrieve string values associated with keys.
 *
 * [set] saves a value for a specified key.
 * [get] retrieves the value associated with a specified key.
 */
interface TransactStorage {
    suspend fun set(key: String, value: String?)
    /**
     * Omitting default passes null; the nullable return lets implementations report no value.
     */
    suspend fun get(key: String, default: String? = null): String?
}
