/*
 * Checks that presenting from an Activity host adds a SheetPresenterLayout overlay to the host's
 * content view, and that closing removes it again together with its OverlayEventReceiver
 * registration, its back callback and its lifecycle observers. Each test starts with the present
 * helper. That helper finds the one overlay under android.R.id.content and wraps its WebView in a
 * PageScript. The test then drives the page with send, or the host with sendData, onTrimMemory,
 * close or a back press, and calls SystemStandIn.settle() before checking the results. The
 * receiver field only collects onClose reasons, and tearDown unbinds TransactServiceBinder and
 * closes the WebAppServer after each test.
 */
package financial.atomic.transact

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleRegistry
import financial.atomic.service.TransactServiceBinder
import financial.atomic.sheet.SheetPresenterLayout
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

/** Action and uplink flows presented as an overlay on the caller's Activity. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class OverlayPresentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    /**
     * setup() takes the host through create, start and resume, so it has a content view and a back
     * dispatcher before any overlay is added.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val closes = mutableListOf<String>()
    private val receiver = object : TransactBroadcastReceiver() {
        override fun onClose(reason: String) { closes.add(reason) }
    }
    /**
     * The CUSTOM environment points at the local WebAppServer, which is why the tests expect the
     * page to load a URL starting with server.url followed by /initialize/.
     */
    private val base = Config(publicToken = "token", environment = Config.Environment.CUSTOM, environmentURL = server.url)
    /**
     * The same config plus one ACTION task, whose userAction is the NO_WRAP Base64 of a small JSON
     * object. It is used to show that an action overlay stays hidden after the first paint, where
     * the uplink overlay appears.
     */
    private val action = base.copy(tasks = listOf(Config.Task(
        product = Config.Product.ACTION,
        userAction = Config.UserAction(Base64.encodeToString("""{"type":"sync"}""".toByteArray(), Base64.NO_WRAP))
    )))

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    private fun overlay(): SheetPresenterLayout? {
        val root = host.findViewById<ViewGroup>(android.R.id.content)
        // singleOrNull gives null both when there is no overlay and when there are two or more, so
        // the !! in present also fails if a second overlay was stacked.
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<SheetPresenterLayout>().singleOrNull()
    }

    private fun present(config: Config): Pair<SheetPresenterLayout, PageScript> {
        Transact.present(host, config, receiver)
        SystemStandIn.settle()
        val layout = overlay()!!
        return layout to PageScript(OverlaySession.findWebView(layout.content)!!)
    }

    private fun webView(layout: SheetPresenterLayout) = OverlaySession.findWebView(layout.content)!!

    /**
     * Counts only app-level registrations of OverlayEventReceiver: 1 while an overlay is up, 0
     * once it has been torn down.
     */
    private fun receiverCount() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is OverlayEventReceiver }

    @Test
    fun uplinkOverlayRevealsOnFirstPaintRelaysHostCallsAndCloseTearsItDown() {
        // Taken before presenting so that the last assert can check that presenting and closing
        // leave exactly one extra observer.
        val observers = (host.lifecycle as LifecycleRegistry).observerCount
        val (layout, page) = present(base.copy(uplinkSessionUrl = "https://uplink.test/session"))
        val web = webView(layout)
        assertTrue(page.loadedUrl!!.startsWith("${server.url}/initialize/"))
        // The page has loaded but stays invisible until a frame is drawn.
        assertEquals(View.INVISIBLE, web.visibility)
        assertEquals(1, receiverCount())
        assertTrue(host.onBackPressedDispatcher.hasEnabledCallbacks())

        ShadowWebViewCompat.drawFrame(web)
        SystemStandIn.settle()
        assertEquals(View.VISIBLE, web.visibility)

        // present fills in instanceId on the receiver, and sendData and close use it to address
        // this flow.
        val id = receiver.instanceId!!
        Transact.sendData(app, id, Config.TransactDataResponse(card = Config.TransactDataResponse.Card("4111", "12/30", "123")))
        SystemStandIn.settle()
        assertTrue(page.lastEvaluated!!.contains("'sdk-card-added-by-sdk'"))
        assertTrue(page.lastEvaluated!!.contains("4111"))
        // A low-memory trim on the Application is passed on to the page as an 'sdk-log' event that
        // mentions memory-warning.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        SystemStandIn.settle()
        assertTrue(page.lastEvaluated!!.contains("'sdk-log'"))
        assertTrue(page.lastEvaluated!!.contains("memory-warning"))

        // Closing by id detaches the layout, clears _activeTransact, unregisters the receiver and
        // disables the back callback.
        Transact.close(app, id)
        SystemStandIn.settle()
        assertNull(layout.parent)
        assertNull(Transact._activeTransact)
        assertEquals(0, receiverCount())
        assertFalse(host.onBackPressedDispatcher.hasEnabledCallbacks())
        // Only the host-destroy cleanup observer stays on the host's lifecycle.
        assertEquals(observers + 1, (host.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun actionOverlayStaysHiddenUntilThePageAsksAndTakesTheBackKey() {
        val (layout, page) = present(action)
        val web = webView(layout)
        ShadowWebViewCompat.drawFrame(web)
        SystemStandIn.settle()
        // For an action flow, drawing a frame does not reveal the page and no loading overlay is
        // shown.
        assertEquals(View.INVISIBLE, web.visibility)
        assertNull(Transact._activeTransact!!.loadingOverlayView())

        // NATIVE_SHOW reveals the page at once, without a settle, while NATIVE_HIDE takes effect
        // only after settle. An automation show-view also reveals it.
        page.send(Transact.Event.NATIVE_SHOW.value)
        assertEquals(View.VISIBLE, web.visibility)
        page.send(Transact.Event.NATIVE_HIDE.value)
        SystemStandIn.settle()
        assertEquals(View.INVISIBLE, web.visibility)
        page.send(Transact.Event.AUTOMATION_HANDOFF.value, JSONObject().put("type", "show-view"))
        assertEquals(View.VISIBLE, web.visibility)

        // The back press goes to the page as 'sdk-back-button': the host does not finish and the
        // same overlay stays attached.
        host.onBackPressedDispatcher.onBackPressed()
        SystemStandIn.settle()
        assertTrue(page.lastEvaluated!!.contains("'sdk-back-button'"))
        assertFalse(host.isFinishing)
        assertSame(layout, overlay())
    }

    @Test
    fun closeBeforeInitializedTearsDownAndAppContextPresentsNothing() {
        val (layout, page) = present(action)
        // A CLOSE that arrives before the page is initialized tears everything down within send
        // itself, because the asserts follow with no settle.
        page.send(Transact.Event.CLOSE.value, JSONObject().put("reason", "user"))
        assertNull(layout.parent)
        assertEquals(listOf("user"), closes)
        assertEquals(0, receiverCount())

        // This call skips SystemStandIn.provideService, which the TransactActivity tests make
        // first. From the Application context it then shows nothing: no active flow, no started
        // activity and no bound service.
        Transact.present(app, action)
        SystemStandIn.settle()
        assertNull(Transact._activeTransact)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
