/*
 * Animator listener that runs a given action when the animation ends. A cancelled animation also
 * ends, so the action runs then as well.
 */
package financial.atomic.sheet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Runs [action] when the animation it is attached to ends, whether it finished or was cancelled. */
internal class EndActionAnimatorListener(
    private val action: () -> Unit,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        action()
    }
}
