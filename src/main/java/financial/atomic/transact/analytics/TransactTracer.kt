/*
 * Records one Transact session for observability: its timing and task events, the WebView
 * provider, how it was presented, and how it ended. With no collector in the SDK, every event and
 * the finished session span are reported through Logger, tagged with the session's context.
 */
package financial.atomic.transact.analytics

import android.net.NetworkCapabilities
import financial.atomic.log.Logger
import financial.atomic.transact.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class TransactTracer(private val platform: Config.Platform) {

    /** An event of the session, with the attributes it reports. */
    sealed class Event(val name: String, val attributes: Map<String, Any?>) {
        class TransactLoaded(ms: Long) : Event("transact_loaded", mapOf("ms" to ms))
        class TransactInitialize(ms: Long) : Event("transact_initialize", mapOf("ms" to ms))
        class TransactFirstInteraction(ms: Long) : Event("transact_first_interaction", mapOf("ms" to ms))
        class MuppetOperationFailed(detail: String) : Event("muppet_operation_failed", mapOf("detail" to detail))
        class TaskFinished(update: Config.TaskStatusUpdate) : Event(
            "task_finished",
            mapOf("taskId" to update.taskId, "product" to update.product, "status" to update.status.name)
        )
    }

    /** Where span work runs, so callers need not wait for it. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var context: Map<String, Any?> = mapOf("platform" to platform.name, "systemVersion" to platform.systemVersion)

    @Volatile
    private var networkLinkSource: (() -> NetworkCapabilities?)? = null

    @Volatile
    private var sessionFinished = false

    fun setWebViewInfo(packageName: String?, versionName: String?) {
        context = context + mapOf("webViewPackage" to packageName, "webViewVersion" to versionName)
    }

    fun setObservabilityContext(
        entrypoint: TransactEntrypoint,
        container: TransactPresentationContainer,
        style: TransactPresentationStyle,
    ) {
        context = context + mapOf(
            "entrypoint" to entrypoint.value,
            "container" to container.value,
            "style" to style.value,
        )
    }

    /** Read when the session span finishes, so it reports the network at the end of the session. */
    fun setNetworkLinkSource(source: () -> NetworkCapabilities?) {
        networkLinkSource = source
    }

    fun sendEvent(event: Event) {
        Logger.debug(TAG, "${event.name} ${event.attributes} $context")
    }

    /**
     * Reports the session's end once; later calls are ignored. `pendingFinish` is true when the
     * page never finished loading.
     */
    fun finishSessionSpan(
        endState: String,
        errorType: String?,
        pendingFinish: Boolean,
        timingRecorder: TimingRecorder,
        exitReason: TransactExitReason? = null,
        closeSource: TransactCloseSource? = null,
    ) {
        if (sessionFinished) return
        sessionFinished = true
        val capabilities = runCatching { networkLinkSource?.invoke() }.getOrNull()
        val span = mapOf(
            "endState" to endState,
            "errorType" to errorType,
            "pendingFinish" to pendingFinish,
            "msTimeToLoad" to timingRecorder.msTimeToLoad,
            "msTimeToInitialize" to timingRecorder.msTimeToInitialize,
            "msTimeToFirstInteraction" to timingRecorder.msTimeToFirstInteraction,
            "exitReason" to exitReason?.value,
            "closeSource" to closeSource?.value,
            "downstreamKbps" to capabilities?.linkDownstreamBandwidthKbps,
        )
        Logger.debug(TAG, "session $span $context")
    }

    companion object {
        private const val TAG = "TransactTracer"
    }
}
