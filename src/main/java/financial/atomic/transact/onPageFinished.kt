/*
 * Logs that the page finished loading, records the load in the timing recorder, and then starts a
 * network quality probe.
 */
package financial.atomic.transact

import financial.atomic.log.Logger

internal fun Transact.onPageFinished() {
    Logger.debug(logTag, "Page finished loading")
    timingRecorder.markLoad(_scope)
    probeNetworkQuality()
}
