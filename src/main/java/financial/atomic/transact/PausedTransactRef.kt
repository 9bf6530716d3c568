/*
 * Wraps a Transact; resume() binds TransactServiceBinder, passing a TransactResumer built from
 * this reference and the given context.
 */
package financial.atomic.transact

import android.content.Context
import financial.atomic.bridge.TransactResumer
import financial.atomic.service.TransactServiceBinder

class PausedTransactRef(val transact: Transact) {
    fun resume(context: Context, animated: Boolean = true) {
        TransactServiceBinder.bind(context, TransactResumer(this, context))
    }
}
