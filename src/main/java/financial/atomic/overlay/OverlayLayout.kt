package financial.atomic.overlay

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Overlay root container placed over the Activity content area.
 * It is neither clickable nor focusable itself.
 */
open class OverlayLayout(activity: Activity) : FrameLayout(activity) {
    init {
        // Fills the whole content area.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Not clickable, so touches on empty parts of the overlay fall through to the content
        // beneath.
        isClickable = false
        isFocusable = false
    }

    /**
     * Attaches the overlay to the provided [activity]'s content view,
     * moving it from any previous parent. Does nothing if it is already attached there.
     */
    fun attachTo(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: throw IllegalStateException("Host Activity has no android.R.id.content — cannot attach overlay")
        val currentParent = parent as? ViewGroup
        // Already attached here, so the overlay keeps its position and is not added twice.
        if (currentParent === content) return
        currentParent?.removeView(this)
        // Added as the last child, so it draws above the existing content.
        content.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Does nothing when the overlay has no parent.
     */
    fun detach() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
