/*
 * Exercises TransactLoadingView, the native overlay that covers the page while the web app loads,
 * both in the activity-based flow and in the sheet that Transact.present adds to a host activity
 * when an uplink session URL is set. startServiceFlow registers the ACTION_EVENT listener,
 * presents, starts the activity and wraps its TransactLayout in a Flow that finds the overlay and
 * its close Button. advance() moves the main looper's clock and then settles, which lets the tests
 * pin the reveal delay, the 60 s initialization timeout and what INITIALIZED and cleanup do.
 * tearDown unregisters the listener, so every test has to register it.
 */
package financial.atomic.transact

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import financial.atomic.service.TransactServiceBinder
import financial.atomic.sheet.SheetPresenterLayout
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.transact.view.TransactLoadingView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config as RoboConfig

/** The native loading overlay of the service flow and of the uplink overlay. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class LoadingOverlayTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    /**
     * Shared default; tests copy it to switch to the sheet style or to add an uplink session URL.
     */
    private val config = Config(publicToken = "token", environment = Config.Environment.CUSTOM, environmentURL = server.url)
    private val closes = mutableListOf<String>()
    private val receiver = object : TransactBroadcastReceiver() {
        override fun onClose(reason: String) { closes.add(reason) }
    }
    /** Every DISMISS broadcast, as "DISMISS:<instanceId>". */
    private val dismisses = mutableListOf<String>()
    /**
     * Only broadcasts whose type extra is DISMISS are recorded; the instanceId extra is kept so
     * tests can match it to the receiver's own.
     */
    private val listener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("type") == "DISMISS") dismisses.add("DISMISS:${intent.getStringExtra("instanceId")}")
        }
    }

    @After
    fun tearDown() {
        app.unregisterReceiver(listener)
        TransactServiceBinder.unbind(app)
        server.close()
    }

    private class Flow(val layout: ViewGroup, val page: PageScript) {
        /**
         * Searched again on every read, so it turns null once the overlay leaves the layout; tests
         * keep their own reference before events that remove it.
         */
        val overlay: TransactLoadingView? get() = findOverlay(layout)
        /**
         * Depth-first over children in index order, returning the first TransactLoadingView found,
         * or null.
         */
        private fun findOverlay(view: View): TransactLoadingView? = when (view) {
            is TransactLoadingView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findOverlay(view.getChildAt(it)) }
            else -> null
        }
        /**
         * Looks only at the overlay's direct children; single() fails unless exactly one of them
         * is a Button.
         */
        fun closeControl(): Button = overlay!!.let { o -> (0 until o.childCount).map { o.getChildAt(it) } }
            .filterIsInstance<Button>().single()
    }

    /** Starts the service flow as a host app does and plays the system's part. */
    private fun startServiceFlow(config: Config = this.config): Pair<TransactActivity, Flow> {
        // RECEIVER_NOT_EXPORTED limits the listener to broadcasts sent from within the app.
        app.registerReceiver(listener, IntentFilter(Transact.ACTION_EVENT), Context.RECEIVER_NOT_EXPORTED)
        SystemStandIn.provideService(app)
        Transact.present(app, config, receiver)
        SystemStandIn.settle()
        val activity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.get()
        SystemStandIn.settle()
        val layout = activity.findViewById<ViewGroup>(R.id.TransactLayout)!!
        return activity to Flow(layout, PageScript(OverlaySession.findWebView(layout)!!))
    }

    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        SystemStandIn.settle()
    }

    @Test
    fun serviceFlowRevealsOverlayAfterDelayAndItsCloseControlDismisses() {
        val (activity, flow) = startServiceFlow()
        // Hidden at the start and at 1.4 s, visible by 1.6 s: the reveal delay ends after 1400 ms
        // and no later than 1600 ms.
        assertEquals(View.GONE, flow.overlay!!.visibility)
        advance(1_400)
        assertEquals(View.GONE, flow.overlay!!.visibility)
        advance(200)
        assertEquals(View.VISIBLE, flow.overlay!!.visibility)

        // Clicking the overlay's close control broadcasts DISMISS for this receiver's instance and
        // finishes the activity.
        flow.closeControl().performClick()
        SystemStandIn.settle()
        assertEquals(listOf("DISMISS:${receiver.instanceId}"), dismisses)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstPaintBeforeTheDelayKeepsOverlayHiddenAndBackGoesToThePage() {
        val (activity, flow) = startServiceFlow()
        advance(1_000)
        // A frame drawn at 1 s, before the delay runs out, keeps the overlay hidden even two
        // seconds later.
        ShadowWebViewCompat.drawFrame(OverlaySession.findWebView(flow.layout)!!)
        advance(2_000)
        assertEquals(View.GONE, flow.overlay!!.visibility)

        // With the overlay never shown, back goes to the page as sdk-back-button and nothing is
        // dismissed.
        activity.onBackPressedDispatcher.onBackPressed()
        SystemStandIn.settle()
        assertTrue(flow.page.lastEvaluated!!.contains("'sdk-back-button'"))
        assertTrue(dismisses.isEmpty())
    }

    @Test
    fun noInitializedWithinTimeoutClosesWithTimeoutAndFreezesOverlay() {
        // In the sheet style the instance, and so its overlay, outlives the close while the sheet
        // slides out, so the frozen overlay can be seen.
        val (activity, flow) = startServiceFlow(config.copy(presentationStyle = Config.PresentationStyle.FORM_SHEET))
        // No close at 59 s; the timeout close lands at 60 s, both in the callback and in the
        // result intent.
        advance(59_000)
        assertTrue(closes.isEmpty())
        advance(1_000)
        assertEquals(listOf("timeout"), closes)
        assertEquals("timeout", shadowOf(activity).resultIntent.getStringExtra("reason"))
        val overlay = flow.overlay!!
        // Frozen: the overlay stays visible, the transact no longer has a loadingController, and
        // its close control sends no DISMISS.
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNull(activity.transact.loadingController)
        flow.closeControl().performClick()
        SystemStandIn.settle()
        assertTrue(dismisses.isEmpty())
    }

    @Test
    fun initializedFadesOverlayOutAndStopsTheTimeout() {
        val (_, flow) = startServiceFlow()
        advance(1_600)
        val overlay = flow.overlay!!
        flow.page.send(Transact.Event.INITIALIZED.value)
        // Robolectric runs the 400 ms fade to its end while the event settles: the overlay went
        // through the handoff (made non-clickable for the fade) and is gone, the page slid back up.
        assertNull(overlay.parent)
        assertFalse(overlay.isClickable)
        assertEquals(0f, OverlaySession.findWebView(flow.layout)!!.translationY)
        // A further 60 s without a close shows that INITIALIZED cancelled the timeout.
        advance(60_000)
        assertTrue(closes.isEmpty())
    }

    @Test
    fun cleanupApplicationRemovesOverlayAtOnce() {
        val (_, flow) = startServiceFlow()
        advance(1_600)
        val overlay = flow.overlay!!
        // Cleanup arrives as an AUTOMATION_HANDOFF whose type is cleanup-application.
        flow.page.send(Transact.Event.AUTOMATION_HANDOFF.value, JSONObject().put("type", "cleanup-application"))
        // Removed without the handoff fade, which would have made it non-clickable first.
        assertNull(overlay.parent)
        assertTrue(overlay.isClickable)
    }

    @Test
    fun uplinkOverlayTakesTheBackKeyFirstAndDismissesTheSession() {
        app.registerReceiver(listener, IntentFilter(Transact.ACTION_EVENT), Context.RECEIVER_NOT_EXPORTED)
        // A plain AppCompatActivity plays the host app; with uplinkSessionUrl set, present adds a
        // SheetPresenterLayout to its content view.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Transact.present(host, config.copy(uplinkSessionUrl = "https://uplink.test/session"), receiver)
        SystemStandIn.settle()
        val root = host.findViewById<ViewGroup>(android.R.id.content)
        // single() checks that exactly one SheetPresenterLayout was added.
        val layout = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<SheetPresenterLayout>().single()
        val flow = Flow(layout.content, PageScript(OverlaySession.findWebView(layout.content)!!))
        advance(1_600)
        assertEquals(View.VISIBLE, flow.overlay!!.visibility)

        // The overlay takes back first: it broadcasts DISMISS, removes the sheet layout, leaves
        // the host running and sends no back event to the page; orEmpty covers a page that has
        // evaluated nothing.
        host.onBackPressedDispatcher.onBackPressed()
        SystemStandIn.settle()
        assertEquals(listOf("DISMISS:${receiver.instanceId}"), dismisses)
        assertNull(layout.parent)
        assertFalse(host.isFinishing)
        assertFalse(flow.page.lastEvaluated.orEmpty().contains("'sdk-back-button'"))
    }
}
