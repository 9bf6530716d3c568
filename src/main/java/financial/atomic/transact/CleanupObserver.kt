/*
 * A stateless singleton lifecycle observer. On destroy, it passes the owner to
 * Transact.cleanupRegisteredReceiver when the owner is also a Context and ignores all other
 * owners.
 */
package financial.atomic.transact

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * When a [LifecycleOwner] that is also a [Context] is destroyed, cleans up the receiver that
 * Transact registered for it.
 */
internal object CleanupObserver : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        val ctx = owner as? Context ?: return
        Transact.cleanupRegisteredReceiver(ctx)
    }
}
