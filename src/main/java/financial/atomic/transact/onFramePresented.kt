/*
 * Measures the delay from the recorded present time to now and passes it to onFirstFramePainted in
 * a coroutine on the main dispatcher.
 */
package financial.atomic.transact

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun Transact.onFramePresented() {
    // presentTimeMs must use the elapsedRealtime clock; for example, 5200 minus 5000 gives 200ms.
    val paintedAtMs = SystemClock.elapsedRealtime() - timingRecorder.presentTimeMs
    _scope.launch(Dispatchers.Main) {
        onFirstFramePainted(paintedAtMs)
    }
}
