/*
 * Adapts a WebView Boolean ValueCallback to a suspended coroutine by resuming its continuation.
 */
package financial.atomic.muppet

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Async set cookie callback.
 */
class SetCookieCallback(private val continuation: Continuation<Boolean?>) : ValueCallback<Boolean> {

    override fun onReceiveValue(value: Boolean?) {
        // A null value passes through unchanged, so callers receive Boolean?.
        continuation.resume(value)
    }
}
