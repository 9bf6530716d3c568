/*
 * Pure geometry for the sheet: deciding whether views are visible, clipping window insets to a
 * view's area, and choosing and sizing the sheet's frame. windowOverlap's result feeds sheetFrame;
 * both work in pixels and read no view state.
 */
package financial.atomic.sheet

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import kotlin.math.roundToInt

/**
 * Whether this view is visible, not fully transparent, and not translated
 * fully off to the right.
 */
internal val View.isOnScreen: Boolean
    get() = visibility == View.VISIBLE && alpha > 0f && translationX < width

/** Whether any child other than [except] is on screen. */
internal fun ViewGroup.hasChildOnScreen(except: View? = null): Boolean {
    // Stops at the first visible child; except is compared by identity, and null excludes nothing.
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child !== except && child.isOnScreen) return true
    }
    return false
}

/**
 * The system-bar insets and IME height reduced to how far they reach into the
 * area of [coverageWidth] x [coverageHeight] at ([offsetX], [offsetY]) within
 * a root of [rootWidth] x [rootHeight].
 */
internal fun windowOverlap(
    rootWidth: Int,
    rootHeight: Int,
    offsetX: Int,
    offsetY: Int,
    coverageWidth: Int,
    coverageHeight: Int,
    bars: Insets,
    imeBottom: Int,
): WindowOverlap {
    // These are the gaps from the area's right and bottom edges to the root's. Each inset is
    // reduced by the gap on its side and floored at 0. With root height 2400, offsetY 100 and
    // height 2200, bottomInset is 100, so an IME of 900 becomes 800 and a bottom bar of 48 becomes
    // 0.
    val rightInset = rootWidth - (offsetX + coverageWidth)
    val bottomInset = rootHeight - (offsetY + coverageHeight)
    return WindowOverlap(
        bars = Insets.of(
            (bars.left - offsetX).coerceAtLeast(0),
            (bars.top - offsetY).coerceAtLeast(0),
            (bars.right - rightInset).coerceAtLeast(0),
            (bars.bottom - bottomInset).coerceAtLeast(0),
        ),
        imeBottom = (imeBottom - bottomInset).coerceAtLeast(0),
    )
}

/**
 * The sheet's frame in a container of [width] x [height]: a centered card on
 * large containers, otherwise a sheet below the top inset that clears the
 * keyboard and, depending on [cardAllowed], the bottom inset.
 */
internal fun sheetFrame(
    width: Int,
    height: Int,
    safe: Insets,
    imeBottom: Int,
    density: Float,
    cardAllowed: Boolean = true,
): SheetFrame {
    // The keyboard counts as visible only when it reaches higher than the bottom inset.
    val keyboardVisible = imeBottom > safe.bottom
    val usableWidth = (width - safe.left - safe.right).coerceAtLeast(0)
    // Below 600 dp wide or 480 dp tall the sheet mode is used. With density 2, an 800 px wide
    // container takes this branch, gets width min(800, 1080), and with top inset 50 gets a top of
    // 48 + 50 = 98.
    return if (width < (600 * density).roundToInt() || height < (480 * density).roundToInt()) {
        val sheetWidth = minOf(usableWidth, (540 * density).roundToInt())
        val sheetLeft = (usableWidth - sheetWidth) / 2 + safe.left
        val sheetTop = (24 * density).roundToInt() + safe.top
        // Without a keyboard and with [cardAllowed], the sheet reaches the
        // bottom edge and pads the bottom inset instead.
        val bleedBottom = cardAllowed && !keyboardVisible
        val visibleHeight = if (keyboardVisible) {
            height - imeBottom
        } else if (!bleedBottom) {
            height - safe.bottom
        } else {
            height
        }
        SheetFrame(
            left = sheetLeft,
            top = sheetTop,
            right = sheetLeft + sheetWidth,
            bottom = visibleHeight.coerceAtLeast(sheetTop),
            paddingBottom = if (bleedBottom) safe.bottom else 0,
            isCard = false,
        )
    } else {
        val margin = (24 * density).roundToInt()
        val contentBottom = if (keyboardVisible) imeBottom else safe.bottom
        // With density 2, a 2000 x 1600 container and no insets: margin 48, availableHeight 1504,
        // cardWidth min(1904, 1080) = 1080, cardHeight min(1504, 1380) = 1380, cardLeft 460 and
        // cardTop 62 + 48 = 110.
        val availableHeight = (height - contentBottom - safe.top - margin * 2).coerceAtLeast(0)
        val cardWidth = minOf(usableWidth - margin * 2, (540 * density).roundToInt()).coerceAtLeast(0)
        // Center the card in the space left between the insets and margins.
        val cardHeight = minOf(availableHeight, (690 * density).roundToInt())
        val cardLeft = (usableWidth - cardWidth) / 2 + safe.left
        val cardTop = (availableHeight - cardHeight) / 2 + safe.top + margin
        SheetFrame(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight, paddingBottom = 0, isCard = true)
    }
}
