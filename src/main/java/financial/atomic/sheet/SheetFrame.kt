/*
 * The sheet's bounds inside its container, as chosen by sheetFrame: the four edges in pixels, the
 * bottom padding that keeps content clear of the bottom inset, and whether it is a centred card.
 */
package financial.atomic.sheet

/**
 * Bounds of the sheet in its container's coordinates. [paddingBottom] is non-zero only when the
 * sheet reaches the bottom edge and its content must stay above the bottom inset; [isCard] is true
 * for the centred card used on large containers.
 */
internal data class SheetFrame(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val paddingBottom: Int,
    val isCard: Boolean,
)
