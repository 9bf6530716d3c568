/*
 * Helpers for Transact sessions: builds a WebView-backed browser and adds it full-size to a parent
 * view, maps close signals and network error codes to analytics and retry decisions, and inspects
 * a Config's resolved tasks for ACTION work. Both task checks count a task as ACTION when either
 * its operation or its product is ACTION. The headless check also accepts ACTION tasks whose
 * base64 action id decodes to JSON with type "refresh".
 */
package financial.atomic.transact

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import financial.atomic.log.b64Decode
import financial.atomic.muppet.AtomicWebView
import financial.atomic.muppet.Browser
import financial.atomic.transact.analytics.TransactExitReason
import org.json.JSONObject

const val ERROR_CODE_INIT_TIMEOUT = "initialization-timeout"
const val ERROR_CODE_UNSUPPORTED_PROVIDER = "unsupported-provider"

/**
 * Matched after trimming, so " error-io " counts as transient.
 */
internal val TRANSIENT_NETWORK_ERRORS =
    setOf(
        "error-host-lookup",
        "error-timeout",
        "error-connect",
        "error-io",
    )

internal fun createInjectedBrowser(parent: ViewGroup): Browser {
    val browser =
        AtomicWebView().create(
            context = parent.context,
            openInBrowser = listOf("play.google.com", "itunes.apple.com", "apps.apple.com"),
            outboundHostnameCaseInsensitive = listOf("okta.com"),
            debuggable = false,
        )

    // Added without an index, so the browser view goes after any existing children and fills the
    // parent in both dimensions.
    parent.addView(
        browser.view(),
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ),
    )
    return browser
}

/** Maps a Transact close signal onto an exit reason for analytics. */
@Keep
internal fun exitReasonForClose(reason: String, errorCode: String, pageErrored: Boolean): TransactExitReason =
    when {
        // Error codes are checked before the reason. A close with reason "error" and the
        // unsupported-provider code yields UNSUPPORTED_WEBVIEW_PROVIDER, and any non-"error"
        // reason yields USER_CLOSED even when pageErrored is true.
        errorCode == ERROR_CODE_UNSUPPORTED_PROVIDER -> TransactExitReason.UNSUPPORTED_WEBVIEW_PROVIDER
        errorCode == ERROR_CODE_INIT_TIMEOUT -> TransactExitReason.INITIALIZATION_TIMEOUT
        reason != "error" -> TransactExitReason.USER_CLOSED
        pageErrored -> TransactExitReason.NAVIGATION_FAILED
        else -> TransactExitReason.TRANSACT_ERROR
    }

@Keep
internal fun isTransientNetworkError(errorCode: String): Boolean = errorCode.trim() in TRANSIENT_NETWORK_ERRORS

/**
 * A null task list counts as empty, so the result is false.
 */
internal fun Config.hasActionTask(): Boolean =
    resolvedTasks().orEmpty().any { task ->
        task.operation == Config.Product.ACTION || task.product == Config.Product.ACTION
    }

/**
 * Whether the loading surface should show while the session initializes: only when the caller
 * owns the presentation and no ACTION task is present.
 */
@Keep
internal fun shouldShowLoadingSurface(config: Config, ownsPresentation: Boolean): Boolean {
    return ownsPresentation && !config.hasActionTask()
}

internal fun Config.hasHeadlessActionTask(): Boolean =
    resolvedTasks().orEmpty().any { task ->
        val isAction = task.operation == Config.Product.ACTION || task.product == Config.Product.ACTION
        if (!isAction) return@any false
        if (task.headless == true) return@any true
        // An ACTION task that is not headless and has no action id never counts.
        val actionId = task.action?.id ?: return@any false
        // A decode or JSON parse failure yields false instead of throwing.
        runCatching {
            JSONObject(actionId.b64Decode()).optString("type") == "refresh"
        }.getOrDefault(false)
    }
