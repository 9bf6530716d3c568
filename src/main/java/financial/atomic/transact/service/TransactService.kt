/*
 * Keeps the Transact instances that TransactActivity shows, keyed by instance id, so a flow
 * outlives the Activity that presents it. `present` builds the Transact and starts the Activity,
 * which binds back here to find it. An instance is destroyed when its session is cleaned up, or at
 * once when it closes before initializing; while its Activity plays the sheet's exit animation the
 * destruction waits for `releaseAfterExit`.
 */
package financial.atomic.transact.service

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.View
import financial.atomic.binding.ServiceBinder
import financial.atomic.service.CheckInitializeTimeout
import financial.atomic.service.DestroyInstanceOnEvent
import financial.atomic.transact.Config
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.analytics.TransactEntrypoint
import financial.atomic.transact.analytics.TransactPresentationContainer
import financial.atomic.transact.analytics.TransactPresentationStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

class TransactService : Service() {
    private val binder = ServiceBinder(this)

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The instances this service holds, by instance id. */
    internal val transacts = ConcurrentHashMap<String, Transact>()

    /** The most recently presented instance. */
    internal var transact: Transact? = null
        private set

    // Ids whose Activity is playing its exit animation, and those of them whose destruction waits.
    private val heldForExit = mutableSetOf<String>()
    private val destroyAfterExit = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Creates the Transact for [instanceId] and starts TransactActivity to show it. The caller owns
     * the presentation, so the native loading surface may show.
     */
    fun present(context: Context, config: Config, instanceId: String, flags: Int) {
        val created = Transact(context, config, true, null, instanceId, true)
        created.tracer.setObservabilityContext(
            TransactEntrypoint.PRESENT_TRANSACT,
            TransactPresentationContainer.ACTIVITY,
            TransactPresentationStyle.of(config.presentationStyle)
        )
        val closeBeforeInitialize = CheckInitializeTimeout(created, this, instanceId)
        val destroyOnCleanup = DestroyInstanceOnEvent(this, instanceId)
        created.once(Transact.Event.CLOSE) { closeBeforeInitialize(it) }
        created.once(Transact.Event.CLEANUP_APPLICATION) { destroyOnCleanup(it) }
        show(context, created, flags)
    }

    /** Holds [transact] again and starts an Activity for it, as for a new presentation. */
    internal fun show(context: Context, transact: Transact, flags: Int = 0) {
        transacts[transact.instanceId] = transact
        this.transact = transact
        val intent = Intent(context, TransactActivity::class.java)
            .putExtra("instanceId", transact.instanceId)
            .putExtra("presentationStyle", transact._config.presentationStyle.name)
            .addFlags(flags)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun getTransact(instanceId: String): Transact? = transacts[instanceId]

    /** The instance's main view first, then its injected browsers' views; empty for an unknown id. */
    fun getAllTransactViews(instanceId: String): List<View> = transacts[instanceId]?.allViews.orEmpty()

    /** Drops and destroys the instance, or defers that while its Activity is exiting. */
    fun destroyInstance(instanceId: String) {
        if (instanceId in heldForExit) {
            destroyAfterExit.add(instanceId)
            return
        }
        val removed = transacts.remove(instanceId) ?: return
        if (transact === removed) transact = null
        removed.destroy()
    }

    fun holdForExit(instanceId: String) {
        heldForExit.add(instanceId)
    }

    fun releaseAfterExit(instanceId: String) {
        heldForExit.remove(instanceId)
        if (destroyAfterExit.remove(instanceId)) destroyInstance(instanceId)
    }

    override fun onDestroy() {
        for (held in transacts.values) held.destroy()
        transacts.clear()
        transact = null
        scope.cancel()
        super.onDestroy()
    }
}
