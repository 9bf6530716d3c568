/*
 * Logs when the webview painted its first frame, together with the page's load progress at that
 * moment, and notifies the loading controller if there is one.
 */
package financial.atomic.transact

import financial.atomic.log.Logger

internal suspend fun Transact.onFirstFramePainted(paintedAtMs: Long) {
    val loaded = _transact.view().progress
    Logger.debug(logTag, "Webview painted its first frame at ${paintedAtMs}ms (page loaded $loaded%)")
    loadingController?.onPagePainted()
}
