/*
 * One-shot layout listener used by SheetContainer.animateIn when it is called before the container
 * has a final layout. On the first layout change it removes itself and posts animateIn again, so
 * the entrance runs once layout has completed and the sheet's frame is known.
 */
package financial.atomic.sheet

import android.view.View

/**
 * Defers [SheetContainer.animateIn] until [container] has been laid out. The retry is posted
 * rather than run inline, because the container still counts as not laid out while its layout
 * listeners run.
 */
internal class LayoutChangeListener(
    private val container: SheetContainer,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        v.removeOnLayoutChangeListener(this)
        // animateIn itself returns at once if the sheet started exiting in the meantime.
        container.post { container.animateIn(true) }
    }
}
