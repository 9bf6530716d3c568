/*
 * Marks close events with the side that closed the flow and its reported value.
 */
package financial.atomic.transact.analytics

/**
 * Distinguishes which side requested the flow close.
 */
enum class TransactCloseSource(val value: String) {
    WEB("web"),
    NATIVE_LOADING_CONTROL("native_loading_control"),
}
