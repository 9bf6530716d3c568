/*
 * Handles a user close from the native loading screen by recording timing and close source on
 * Transact before routing the close.
 */
package financial.atomic.transact

import financial.atomic.transact.analytics.TransactCloseSource
import financial.atomic.transact.analytics.TransactExitReason
import financial.atomic.transact.view.LoadingController

/**
 * Records the controller's pre-init close elapsed time, marks the close source as the
 * native loading control and closes from the native loader with `USER_CLOSED`.
 *
 * @param transact The `Transact` instance whose close routing and recorder are updated.
 * @param controller The loading controller whose pre-init close elapsed time is recorded.
 */
internal class NativeLoaderUserCloseHandler(
    private val transact: Transact,
    private val controller: LoadingController,
) : () -> Unit {

    override fun invoke() {
        // Copied before closing so the recorder already holds the elapsed time when the close is
        // processed.
        transact.timingRecorder.nativePreInitCloseElapsedMs =
            controller.preInitCloseElapsedMs
        transact.closeSource =
            TransactCloseSource.NATIVE_LOADING_CONTROL
        // The null second argument means no error detail accompanies a user-initiated close.
        transact.closeFromNativeLoader(
            TransactExitReason.USER_CLOSED.value,
            null,
        )
    }
}
