/*
 * Calls the given callback with the result, which may be null.
 */
package financial.atomic.muppet

internal inline fun invokeCallback(callback: (String?) -> Unit, result: String?) =
    callback.invoke(result)
