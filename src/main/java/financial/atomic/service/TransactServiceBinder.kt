/*
 * Process-wide holder that starts TransactService, binds it through the application context and
 * passes the bound instance to callers. bind either answers at once from the cached boundService,
 * or stores one pending callback and binds through the shared connection. unbind and stopService
 * undo the binding and the start separately. The three mutable fields are state shared across
 * these calls.
 */
package financial.atomic.service

import android.content.Context
import android.content.Intent
import financial.atomic.transact.service.TransactService

/**
 * Starts and binds [TransactService] through the application context and hands the
 * connected service to callers.
 */
object TransactServiceBinder {

    /** Service delivered by [connection]; null until connected. */
    @JvmField
    internal var boundService: TransactService? = null

    /** Whether [connection] is currently bound. */
    @JvmField
    internal var bound: Boolean = false

    /** Callback to run once [connection] delivers the service. */
    @JvmField
    internal var pendingCallback: ((TransactService) -> Unit)? = null

    /**
     * One connection instance is reused for every bind and unbind, because unbindService must
     * receive the same object that was bound.
     */
    @JvmField
    internal val connection = TransactServiceConnection()

    /**
     * Read-only view of boundService. It stays non-null after unbind, because unbind does not
     * clear it.
     */
    val service: TransactService?
        get() = boundService

    /**
     * Start and bind the shared [TransactService]. The supplied [callback] is invoked with the
     * service right away if it is already bound, otherwise it is kept for the connection.
     */
    fun bind(context: Context, callback: ((TransactService) -> Unit)? = null) {
        // Resolve the application context first so the binding outlives the host Activity.
        val appContext = context.applicationContext ?: context
        // Start the service before binding to it.
        appContext.startService(Intent(appContext, TransactService::class.java))
        // Already bound: hand over the current service directly.
        val current = boundService
        // Both conditions are required. If bound is true but boundService is still null, the call
        // falls through and binds again.
        if (bound && current != null) {
            callback?.invoke(current)
            return
        }
        // Not bound: keep the [callback] for the connection to invoke.
        pendingCallback = callback
        // Any earlier pending callback was just overwritten, so only the latest caller's callback
        // is kept, and a null callback clears it.
        appContext.bindService(
            Intent(appContext, TransactService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    /** Unbind the shared service from the given [context]. */
    fun unbind(context: Context) {
        // Skips unbindService on a connection that is not bound, which Android rejects with an
        // exception. Nothing in this object sets bound to true.
        if (bound) {
            (context.applicationContext ?: context).unbindService(connection)
            // boundService and pendingCallback are left untouched here.
            bound = false
        }
    }

    /** Stop the service that [bind] started. */
    fun stopService(context: Context) {
        // A service that is still bound keeps running until it is unbound, so calling this alone
        // may not stop it.
        val appContext = context.applicationContext ?: context
        appContext.stopService(Intent(appContext, TransactService::class.java))
    }

}
