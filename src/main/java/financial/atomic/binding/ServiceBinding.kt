package financial.atomic.binding

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import financial.atomic.transact.service.TransactService

/**
 * Process-wide binding state. There is one connection and at most one pending callback, so a
 * second bind before connecting replaces the first callback.
 */
object ServiceBinding {
    @JvmField
    internal var bound = false

    @JvmField
    var service: TransactService? = null
    @JvmField
    internal var callback: ((TransactService) -> Unit)? = null

    // The ServiceConnection to the TransactService
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder?) {
            // Called when connection is established
            val b = binder as ServiceBinder
            service = b.getService()
            bound = true

            // Notify the listener
            callback?.invoke(service!!)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Called when service is unexpectedly disconnected
            bound = false
            service = null
        }
    }

    fun bind(
        context: Context,
        callback: ((TransactService) -> Unit)? = null
    ) {
        // Start the service, creating it if it is not already running
        context.startService(Intent(context, TransactService::class.java))

        // When already connected, the callback runs at once on the calling thread.
        if(bound && service != null) {
            callback?.invoke(service!!)
        } else {
            ServiceBinding.callback = callback

            // Bind to the service; the callback runs once it connects
            context.bindService(
                Intent(context, TransactService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    fun unbind(context: Context) {
        // Skipped when not bound, because unbindService throws for a connection that is not
        // registered.
        if(bound) {
            context.unbindService(connection)
            bound = false
        }
    }

    fun stopService(context: Context) {
        context.stopService(Intent(context, TransactService::class.java))
    }
}
