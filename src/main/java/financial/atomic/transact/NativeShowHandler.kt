/*
 * Turns an emitter event carrying JSON into a native-show dispatch on the transact; nothing is
 * sent when data is null.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import org.json.JSONObject

private class NativeShowHandler(private val transact: Transact) {
    suspend operator fun invoke(event: Emitter.Event<JSONObject>) {
        event.data?.let { nativeShow ->
            transact.dispatchEvent(
                Transact.Event.NATIVE_SHOW.value,
                nativeShow
            )
        }
    }
}
