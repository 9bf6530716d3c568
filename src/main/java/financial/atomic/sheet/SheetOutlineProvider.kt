/*
 * Gives the sheet its rounded outline, which also clips its children. A card has all four corners
 * rounded; a bottom sheet has only its top corners rounded, because the outline's bottom edge is
 * pushed one radius below the view so its lower corners fall outside it.
 */
package financial.atomic.sheet

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.roundToInt

/**
 * Outline for the [SheetContainer]'s sheet, rounded by the container's corner radius and shaped
 * by the mode of the container's last laid-out frame.
 */
internal class SheetOutlineProvider(
    private val container: SheetContainer,
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val radius = container.cornerRadius
        // Before the first layout there is no frame yet, and the sheet mode is assumed.
        val isCard = container.lastFrame?.isCard == true
        val bottom = if (isCard) view.height else view.height + radius.roundToInt()
        outline.setRoundRect(0, 0, view.width, bottom, radius)
    }
}
