/*
 * Resumes a suspended coroutine when the animation it listens to ends, so a caller can await an
 * animator. A cancelled animation also ends, so the coroutine is resumed then as well.
 */
package financial.atomic.sheet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] when the animation ends. A continuation that was already cancelled is
 * left alone.
 */
internal class ContinuationAnimatorListener(
    private val continuation: CancellableContinuation<Unit>,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        animation.removeListener(this)
        if (continuation.isActive) continuation.resume(Unit)
    }
}
