/*
 * Runs LoadingController timers as delayed posts on an Android Handler and cancels them by
 * removing the post.
 */
package financial.atomic.transact.view

import android.os.Handler
import android.os.Looper

/** [LoadingController.Scheduler] backed by a [Handler], the main looper's by default. */
internal class HandlerScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : LoadingController.Scheduler {
    override fun schedule(delayMs: Long, action: () -> Unit): LoadingController.Cancellable {
        // A fresh Runnable on each call gives every task its own identity, so removeCallbacks
        // removes only that task.
        val runnable = Runnable { action() }
        handler.postDelayed(runnable, delayMs)
        return LoadingController.Cancellable { handler.removeCallbacks(runnable) }
    }
}
