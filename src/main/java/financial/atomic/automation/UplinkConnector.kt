/*
 * Receives uplink session requests but only logs a warning with the session URL; no connection is
 * made.
 */
package financial.atomic.automation

import financial.atomic.log.Logger
import financial.atomic.muppet.Browser
import financial.atomic.transact.Transact

object UplinkConnector {
    fun connect(transact: Transact, sessionUrl: String, browser: Browser) {
        Logger.warn("Uplink", "Uplink not supported on the legacy build variant: $sessionUrl")
    }
}
