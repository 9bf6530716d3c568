/*
 * Names the host container, each with its reported string value.
 */
package financial.atomic.transact.analytics

/**
 * The Android host container the flow was presented in.
 */
enum class TransactPresentationContainer(val value: String) {
    ACTIVITY("activity"),
    OVERLAY("overlay"),
}
