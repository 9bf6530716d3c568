/*
 * Bridges Android lifecycle start and stop callbacks into Transact, toggling its shared closing
 * flag and emitting foreground or background events. The observer receives callbacks only once it
 * is added to a lifecycle, and it holds the Transact instance it mutates.
 */
package financial.atomic.transact

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer that forwards foreground / background transitions as
 * `Event.FOREGROUND` and `Event.BACKGROUND`.
 *
 * `onStart` resets the `closing` flag and dispatches `Event.FOREGROUND`. `onStop` sets
 * `closing = true` and dispatches `Event.BACKGROUND`. Both events are dispatched without
 * a payload.
 *
 * @param transact The `Transact` instance that owns this observer.
 */
internal class TransactLifecycleObserver(
    private val transact: Transact
) : DefaultLifecycleObserver {

    /**
     * Clears the `closing` flag and dispatches a `FOREGROUND` event.
     *
     * @param owner The lifecycle owner that triggered the event; unused but required by the
     * callback contract.
     */
    override fun onStart(owner: LifecycleOwner) {
        // The flag is cleared before dispatching, so subscribers reacting to FOREGROUND already
        // see closing as false.
        transact.closing = false
        transact.dispatchEvent(Transact.Event.FOREGROUND.value)
    }

    /**
     * Sets the `closing` flag and dispatches a `BACKGROUND` event.
     *
     * @param owner The lifecycle owner that triggered the event; unused but required by the
     * callback contract.
     */
    override fun onStop(owner: LifecycleOwner) {
        // Set before BACKGROUND is dispatched, so handlers observe the instance as closing.
        transact.closing = true
        transact.dispatchEvent(Transact.Event.BACKGROUND.value)
    }
}
