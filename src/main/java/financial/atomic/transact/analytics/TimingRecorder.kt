/*
 * Measures how long a presented flow takes to load, initialize and get its first interaction, each
 * as milliseconds elapsed since this recorder was created. Each mark method records its timestamp
 * once under the object lock, logs the delta and launches a tracer event on the caller's scope.
 * The derived properties read those stored times.
 */
package financial.atomic.transact.analytics

import android.os.SystemClock
import financial.atomic.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TimingRecorder(internal val tracer: TransactTracer?) {
    /**
     * The baseline uses elapsedRealtime, so wall-clock changes do not skew the deltas.
     */
    val presentTimeMs: Long = SystemClock.elapsedRealtime()

    @Volatile
    private var loadTimeMs: Long? = null

    @Volatile
    private var initializeTimeMs: Long? = null

    @Volatile
    private var firstInteractionTimeMs: Long? = null

    @Volatile
    var nativeLoadingDisplayed: Boolean = false

    @Volatile
    var nativePreInitCloseElapsedMs: Long? = null

    /**
     * Null until markLoad runs; for example, presentTimeMs 1000 and loadTimeMs 1350 give 350.
     */
    val msTimeToLoad: Long?
        get() = loadTimeMs?.minus(presentTimeMs)

    val msTimeToInitialize: Long?
        get() = initializeTimeMs?.minus(presentTimeMs)

    val msTimeToFirstInteraction: Long?
        get() = firstInteractionTimeMs?.minus(presentTimeMs)

    @Synchronized
    fun markLoad(scope: CoroutineScope) {
        // Only the first call records a time; later calls return early, so each event is sent at
        // most once.
        if (loadTimeMs != null) return
        val now = SystemClock.elapsedRealtime()
        loadTimeMs = now
        val ms = now - presentTimeMs
        Logger.debug(TAG, "Time to Load: ${ms}ms")
        // The coroutine sends the delta already computed here; with a null tracer it sends
        // nothing.
        scope.launch { tracer?.sendEvent(TransactTracer.Event.TransactLoaded(ms)) }
    }

    @Synchronized
    fun markInitialize(scope: CoroutineScope) {
        if (initializeTimeMs != null) return
        val now = SystemClock.elapsedRealtime()
        initializeTimeMs = now
        val ms = now - presentTimeMs
        Logger.debug(TAG, "Time to Initialize: ${ms}ms")
        scope.launch { tracer?.sendEvent(TransactTracer.Event.TransactInitialize(ms)) }
    }

    @Synchronized
    fun markFirstInteraction(scope: CoroutineScope) {
        if (firstInteractionTimeMs != null) return
        val now = SystemClock.elapsedRealtime()
        firstInteractionTimeMs = now
        val ms = now - presentTimeMs
        Logger.debug(TAG, "Time to First Interaction: ${ms}ms")
        scope.launch { tracer?.sendEvent(TransactTracer.Event.TransactFirstInteraction(ms)) }
    }

    companion object {
        private const val TAG = "TimingRecorder"
    }
}
