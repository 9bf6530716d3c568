/*
 * Supplies network-link context as a map through a no-argument function, reading fresh state from
 * the stored application context on every call.
 */
package financial.atomic.transact

import android.content.Context
import financial.atomic.transact.analytics.NetworkLinkContext

/**
 * Reads network-link state via [NetworkLinkContext].
 *
 * @param appContext Application context passed to [NetworkLinkContext.read].
 */
internal class NetworkLinkContextReader(
    private val appContext: Context,
) : () -> Map<String, Any?> {

    override fun invoke(): Map<String, Any?> =
        NetworkLinkContext.read(appContext)
}
