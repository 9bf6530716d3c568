/*
 * Wraps a TransactActivity as a no-argument callback that calls finishNow on it when invoked.
 */
package financial.atomic.callbacks

import financial.atomic.transact.activity.TransactActivity

class FinishNowAction(
    private  val activity : TransactActivity
): () -> Unit {
    override fun invoke() {
        activity.finishNow()
    }
}
