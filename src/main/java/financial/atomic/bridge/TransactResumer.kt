/*
 * Runs once TransactService is bound for `PausedTransactRef.resume`: the paused Transact is no
 * longer paused, and the service holds it again and shows it in a new TransactActivity.
 */
package financial.atomic.bridge

import android.content.Context
import financial.atomic.transact.PausedTransactRef
import financial.atomic.transact.service.TransactService

internal class TransactResumer(
    private val ref: PausedTransactRef,
    private val context: Context,
) : (TransactService) -> Unit {
    override fun invoke(service: TransactService) {
        ref.transact.isPaused = false
        service.show(context, ref.transact)
    }
}
