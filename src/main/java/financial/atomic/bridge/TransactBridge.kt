/*
 * Routes messages from the page to the Transact by their type field. Storage get and put go to
 * StorageHelper, and show and hide toggle the Transact view. Cleanup is re-emitted as a
 * CLEANUP_APPLICATION event carrying the whole message.
 */
package financial.atomic.bridge

import financial.atomic.muppet.Page
import financial.atomic.transact.Transact
import org.json.JSONObject

class TransactBridge(val transact: Transact) {

    internal suspend fun init() {

    }

    // Adds axios to the page unless it is already present
    private suspend fun injectAxios(page: Page) = page.evaluate(
        "(() => {\n        if (window.axios) return\n        const script = document.createElement('script')\n        script.type = 'text/javascript'\n        script.src = 'https://cdnjs.cloudflare.com/ajax/libs/axios/0.21.1/axios.min.js'\n        document.documentElement.appendChild(script)\n    })()"
    )

    internal suspend fun handoff(json: JSONObject) {
        // getString throws JSONException when type is absent, and a type that matches no branch is
        // ignored without error.
        when (json.getString("type")) {
            Transact.Event.STORAGE_GET.value -> {
                StorageHelper.storageGet(transact, json)
            }
            Transact.Event.STORAGE_PUT.value -> {
                StorageHelper.storagePut(transact, json)
            }
            Transact.Event.SHOW_VIEW.value -> transact.show()
            Transact.Event.HIDE_VIEW.value -> transact.hide()
            Transact.Event.CLEANUP_APPLICATION.value -> {
                // The message is passed on unchanged, so listeners get every field the page sent.
                transact.emit(Transact.Event.CLEANUP_APPLICATION, json)
            }
        }
    }
}
