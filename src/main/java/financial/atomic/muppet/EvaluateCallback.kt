package financial.atomic.muppet

import android.util.JsonReader
import android.util.JsonToken
import android.webkit.ValueCallback
import java.io.IOException
import java.io.StringReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Async value callback.
 */
class EvaluateCallback(private val continuation: Continuation<String?>) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // WebView gives the script result JSON-encoded; a null value resumes the coroutine with
        // null.
        continuation.resume(value?.let {
            val reader = JsonReader(StringReader(it))
            reader.isLenient = true

            try {
                // A string result is unquoted and unescaped, so "\"a\"" becomes a. Any other result
                // stays in its JSON text, so 2 stays "2".
                if (reader.peek() == JsonToken.STRING) {
                    reader.nextString()
                } else {
                    it
                }
            } catch (e: IOException) {
                null
            } finally {
                try {
                    reader.close()
                } catch (e: IOException) {
                }
            }
        })
    }
}
