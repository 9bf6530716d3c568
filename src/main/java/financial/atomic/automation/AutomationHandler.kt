/*
 * Routes automation handoff messages to a Transact according to their type field. Storage reads
 * and writes go to the storage commands, while show, hide and cleanup act on the Transact
 * directly. Uplink session requests are matched to one of the supplied browsers by handle and
 * passed to UplinkConnector. Messages whose type matches none of these cases are logged and
 * otherwise ignored.
 */
package financial.atomic.automation

import financial.atomic.log.Logger
import financial.atomic.muppet.Browser
import financial.atomic.muppet.Page
import financial.atomic.transact.Transact

import org.json.JSONObject

/**
 * Handles automation handoff messages for a Transact.
 */
class AutomationHandler(val transact: Transact) {
    // Loads axios into the page unless it is already present.
    private suspend fun injectAxios(page: Page): Any? =
        page.evaluate("(() => {\n        if (window.axios) return\n        const script = document.createElement('script')\n        script.type = 'text/javascript'\n        script.src = 'https://cdnjs.cloudflare.com/ajax/libs/axios/0.21.1/axios.min.js'\n        document.documentElement.appendChild(script)\n    })()")

    internal suspend fun init() {
        // No-op.
    }

    internal suspend fun handoff(json: JSONObject, browsers: List<Browser>) {
        Logger.debug("Automation", "Automation handoff: ${json.optString("type")}")
        // getString throws JSONException when type is missing, so such a message fails here after
        // the debug log, which uses optString and does not throw.
        when (json.getString("type")) {
            Transact.Event.STORAGE_GET.value -> storageGet(transact, json)
            Transact.Event.STORAGE_PUT.value -> storagePut(transact, json)
            Transact.Event.SHOW_VIEW.value -> transact.show()
            Transact.Event.HIDE_VIEW.value -> transact.hide()
            // The whole incoming message is re-emitted as the event data, unchanged.
            Transact.Event.CLEANUP_APPLICATION.value -> transact.emit(Transact.Event.CLEANUP_APPLICATION, json)
            Transact.Event.CONNECT_TO_UPLINK_SESSION.value -> {
                val sessionUrl = json.getString("uplinkSessionUrl")
                val browserHandle = json.getString("browserHandle")
                // The first browser whose handle equals browserHandle is used. When none matches,
                // the message is dropped with a warning and nothing is connected.
                val browser = browsers.firstOrNull { it.handle() == browserHandle }
                if (browser == null) {
                    Logger.warn("Automation", "connectToUplinkSession: no injected browser for handle $browserHandle")
                    return
                }

                UplinkConnector.connect(
                    transact = transact,
                    sessionUrl = sessionUrl,
                    browser = browser
                )
            }
        }
    }
}
