package financial.atomic.sheet

import androidx.core.graphics.Insets

/** The system-bar insets and IME height reduced to the part that reaches into a view's area. */
internal data class WindowOverlap(val bars: Insets, val imeBottom: Int)
