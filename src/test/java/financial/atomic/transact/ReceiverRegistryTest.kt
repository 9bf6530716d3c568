/*
 * Checks how broadcasts are routed to receivers. A receiver passed to present hears only its own
 * instance, while one added with registerReceiver hears the events of every instance. Cleanup,
 * unregistering and cleanupRegisteredReceiver each drop receivers as expected. The service is
 * provided once at construction, so each present goes through TransactService, and the present
 * helper looks up the new instance's view by the instanceId that present gives the receiver.
 * Counting only counts onLaunch and onCleanup calls.
 */
package financial.atomic.transact

import android.app.Activity
import android.app.Application
import android.webkit.WebView
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.transact.service.TransactService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class ReceiverRegistryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    private val service: TransactService = SystemStandIn.provideService(app).get()

    private class Counting : TransactBroadcastReceiver() {
        var launches = 0
        var cleanups = 0
        override fun onLaunch() { launches++ }
        override fun onCleanup() { cleanups++ }
    }

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    /** Presents a flow heard by [receiver] and returns its page. */
    private fun present(receiver: Counting): PageScript {
        val config = Config(publicToken = "token", environment = Config.Environment.CUSTOM, environmentURL = server.url)
        Transact.present(app, config, receiver)
        SystemStandIn.settle()
        // The service looks the instance up by the instanceId that present set on the receiver,
        // and the page's WebView is found inside the view it returns.
        val view = service.getTransact(receiver.instanceId!!)!!.view()
        return PageScript(OverlaySession.findWebView(view) as WebView)
    }

    private fun launchAll() {
        // Uses the enum's name, not the value string that the page sends.
        Transact.sendBroadcast(app, Transact.Event.LAUNCH.name)
        SystemStandIn.settle()
    }

    @Test
    fun instanceReceiverHearsOnlyItsInstanceAndGlobalHearsAll() {
        val global = Counting()
        Transact.registerReceiver(app, global)
        // Registered twice on purpose, yet the next assert shows global counting the event only
        // once.
        Transact.registerReceiver(app, global)
        val first = Counting()
        val second = Counting()
        val firstPage = present(first)
        present(second)

        firstPage.send(Transact.Event.LAUNCH.value)
        // The first page's LAUNCH reaches first and global but not second.
        assertEquals(listOf(1, 0, 1), listOf(first.launches, second.launches, global.launches))

        val newer = Counting()
        Transact.registerReceiver(app, newer)
        launchAll()
        // After newer is registered, the broadcast reaches first, second and newer, but global
        // stays at 1.
        assertEquals(listOf(2, 1, 1, 1), listOf(first.launches, second.launches, global.launches, newer.launches))
    }

    @Test
    fun destroyedInstanceCleansUpAndUnregistersItsReceiver() {
        val global = Counting()
        Transact.registerReceiver(app, global)
        val scoped = Counting()
        present(scoped).send(Transact.Event.CLEANUP_APPLICATION.value)
        // A page cleanup calls onCleanup once on the instance's receiver and once on the global
        // one.
        assertEquals(listOf(1, 1), listOf(scoped.cleanups, global.cleanups))

        launchAll()
        // After cleanup the scoped receiver no longer hears anything. Unregistering it, and
        // unregistering global twice, must then pass without error.
        assertEquals(listOf(0, 1), listOf(scoped.launches, global.launches))
        Transact.unregisterReceiver(app, scoped)
        Transact.unregisterReceiver(app, global)
        Transact.unregisterReceiver(app, global)
    }

    @Test
    fun cleanupRegisteredReceiverDropsWhatTheContextRegistered() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val onHost = Counting().apply { instanceId = "transact-host" }
        val onApp = Counting()
        Transact.registerReceiver(host, onHost)
        Transact.registerReceiver(app, onApp)

        // Drops only what was registered through the host context. onApp, registered through the
        // Application, still hears the broadcast.
        Transact.cleanupRegisteredReceiver(host)
        launchAll()
        assertEquals(listOf(0, 1), listOf(onHost.launches, onApp.launches))
    }
}
