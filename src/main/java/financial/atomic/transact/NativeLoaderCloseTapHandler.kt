/*
 * Adapts the loader's close-button callback to the LoadingController, which decides how the tap is
 * handled; the handler itself holds no state.
 */
package financial.atomic.transact

import financial.atomic.transact.view.LoadingController

/**
 * Delegates the close-button tap to the controller's `onCloseTapped`.
 *
 * @param controller The loading controller that handles the close tap.
 */
internal class NativeLoaderCloseTapHandler(
    private val controller: LoadingController,
) : () -> Unit {

    override fun invoke() {
        controller.onCloseTapped()
    }
}
