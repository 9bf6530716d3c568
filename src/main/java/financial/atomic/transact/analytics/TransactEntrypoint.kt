/*
 * Pairs each of two entrypoint constants with a fixed snake_case string.
 */
package financial.atomic.transact.analytics

enum class TransactEntrypoint(val value: String) {
  PRESENT_TRANSACT("present_transact"),
  PRESENT_ACTION("present_action");
}
