/*
 * A full-screen FrameLayout that is hosted in an Activity's content root as an overlay. attachTo
 * moves it into that root, first removing it from any other parent, and detach removes it from
 * whatever parent holds it.
 */
package financial.atomic.transact.view

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
class TransactOverlayContainer(activity: Activity) : FrameLayout(activity) {

    init {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The container is neither clickable nor focusable, so it does not take input for itself.
        setClickable(false)
        setFocusable(false)
    }

    fun attachTo(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: error("Host Activity has no android.R.id.content — cannot attach overlay")
        val currentParent = parent as? ViewGroup
        // When it is already in the content root, returning early skips the remove-and-add, so
        // repeated calls do nothing.
        if (currentParent === content) return
        currentParent?.removeView(this)
        content.addView(this, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    fun detach() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
