/*
 * Acts as the loading controller's state callback: each transition is drawn into the optional
 * loader view and mirrored into the timing recorder.
 */
package financial.atomic.transact

import financial.atomic.transact.view.LoadingController
import financial.atomic.transact.view.TransactLoadingView

/**
 * Renders a controller state transition into the loading view and keeps the timing
 * recorder's `nativeLoadingDisplayed` flag in sync with the controller.
 *
 * @param view The loader view to render into; when null the UI render is skipped (but the
 * recorder flag still updates from the controller's displayed state).
 * @param transact The `Transact` instance that owns the timing recorder.
 * @param controller The loading controller whose `displayed` flag is propagated to the
 * recorder.
 */
internal class NativeLoaderStateRenderer(
    private val view: TransactLoadingView?,
    private val transact: Transact,
    private val controller: LoadingController,
) : (LoadingController.State) -> Unit {

    override fun invoke(state: LoadingController.State) {
        view?.render(state, true)
        // Reads controller.displayed rather than deriving it from state, so the recorder keeps
        // tracking the controller even when view is null.
        transact.timingRecorder.nativeLoadingDisplayed =
            controller.displayed
    }
}
