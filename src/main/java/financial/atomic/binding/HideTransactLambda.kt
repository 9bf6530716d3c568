/*
 * Callable object that hides the service's Transact if one is set.
 */
package financial.atomic.binding

import financial.atomic.transact.service.TransactService

internal class HideTransactLambda(private val service: TransactService) {
    suspend operator fun invoke() {
        service.transact?.hide()
    }
}
