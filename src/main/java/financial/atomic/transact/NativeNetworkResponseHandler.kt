/*
 * Passes an emitter event's JSON body to the transact dispatcher as a native network response; a
 * null payload produces no dispatch.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class NativeNetworkResponseHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { nativeNetworkResponse ->
            transact.dispatchEvent(
                Transact.Event.NATIVE_NETWORK_RESPONSE.value,
                nativeNetworkResponse
            )
        }
    }
}
