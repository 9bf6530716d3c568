/*
 * Lists why the flow exited. Each constant carries the snake_case string value that is reported
 * with exit events.
 */
package financial.atomic.transact.analytics

/**
 * High-level exit reason for SDK-emitted exit events.
 */
enum class TransactExitReason(val value: String) {
    FINISHED("finished"),
    USER_CLOSED("user_closed"),
    SDK_DISMISSED("sdk_dismissed"),
    INITIALIZATION_TIMEOUT("initialization_timeout"),
    NAVIGATION_FAILED("navigation_failed"),
    UNSUPPORTED_WEBVIEW_PROVIDER("unsupported_webview_provider"),
    TRANSACT_ERROR("transact_error"),
}
