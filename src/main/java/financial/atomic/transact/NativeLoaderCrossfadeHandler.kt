/*
 * Chooses how the loading overlay goes away once content is ready: a crossfade handoff or a plain
 * dismissal, both run on the main thread.
 */
package financial.atomic.transact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * On the main thread, runs `runLoadingHandoff` when a crossfade is requested and
 * `dismissLoadingOverlay` otherwise.
 *
 * @param transact The `Transact` instance whose scope hosts the dispatched coroutine.
 */
internal class NativeLoaderCrossfadeHandler(
    private val transact: Transact,
) : (Boolean) -> Unit {

    override fun invoke(crossfade: Boolean) {
        // Launched rather than called directly, so the callback can arrive from any thread.
        transact._scope.launch(Dispatchers.Main) {
            when (crossfade) {
                true -> transact.runLoadingHandoff()
                false -> transact.dismissLoadingOverlay()
            }
        }
    }
}
