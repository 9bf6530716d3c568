/*
 * The undo actions and the lifecycle observer that OverlaySession records while it presents: each
 * removes one registration again when the session is disposed.
 */
package financial.atomic.bridge

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import financial.atomic.transact.OverlaySession

internal class BackCallbackRemover(private val callback: OnBackPressedCallback) : () -> Unit {
    override fun invoke() = callback.remove()
}

internal class ReceiverUnregisterAction(
    private val session: OverlaySession,
    private val receiver: BroadcastReceiver,
) : () -> Unit {
    override fun invoke() = session.activity.unregisterReceiver(receiver)
}

internal class ComponentCallbacksUnregisterer(
    private val session: OverlaySession,
    private val callbacks: ComponentCallbacks,
) : () -> Unit {
    override fun invoke() = session.activity.application.unregisterComponentCallbacks(callbacks)
}

internal class ObserverRemover(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver,
) : () -> Unit {
    override fun invoke() = owner.lifecycle.removeObserver(observer)
}

/**
 * Tears the session down when the host Activity is destroyed, so its views and registrations do
 * not outlive it.
 */
internal class SessionLifecycleObserver(private val session: OverlaySession) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        session.disposeSession()
    }
}
