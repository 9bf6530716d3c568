/*
 * Hides the transact registered under instanceId in the service, if one exists.
 */
package financial.atomic.service

import financial.atomic.transact.service.TransactService

internal class HideTransactAction(
    private val service: TransactService,
    private val instanceId: String
) {
    suspend operator fun invoke() {
        // A missing entry makes this a no-op, and nothing is created.
        service.transacts[instanceId]?.hide()
    }
}
