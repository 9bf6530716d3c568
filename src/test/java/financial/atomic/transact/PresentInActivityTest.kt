/*
 * Checks the Application-context path, in which present, once the service is provided, asks for a
 * TransactActivity that hosts the page. By default the page fills the activity, and with
 * FORM_SHEET it sits in a sheet that slides in. A page CLOSE finishes the activity with
 * RESULT_CANCELED and passes the reason on, and an intent without a known instanceId cancels the
 * activity straight away.
 */
package financial.atomic.transact

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class PresentInActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    @Test
    fun presentShowsThePageInTransactActivityAndCloseCancelsIt() {
        SystemStandIn.provideService(app)
        val closes = mutableListOf<String>()
        val receiver = object : TransactBroadcastReceiver() {
            override fun onClose(reason: String) { closes.add(reason) }
        }
        val config = Config(publicToken = "token", environment = Config.Environment.CUSTOM, environmentURL = server.url)
        Transact.present(app, config, receiver)
        SystemStandIn.settle()

        val activity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.get()
        SystemStandIn.settle()
        // The default presentation style gives no sheet.
        assertNull(activity.sheet)
        val webView = OverlaySession.findWebView(activity.findViewById(R.id.TransactLayout)) as WebView
        val page = PageScript(webView)
        assertTrue(page.loadedUrl!!.startsWith("${server.url}/initialize/"))

        page.send(Transact.Event.CLOSE.value, org.json.JSONObject().put("reason", "user"))
        // The activity is already finishing right after send, with no settle, so CLOSE is handled
        // within send itself.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The reason goes both into the result intent's "reason" extra and to the receiver's
        // onClose.
        assertEquals("user", shadowOf(activity).resultIntent.getStringExtra("reason"))
        assertEquals(listOf("user"), closes)
    }

    @Test
    fun presentWithEnvironmentInFormSheetSlidesTheSheetIn() {
        SystemStandIn.provideService(app)
        val config = Config(
            publicToken = "token",
            environmentURL = server.url,
            presentationStyle = Config.PresentationStyle.FORM_SHEET
        )
        // This overload takes the environment as a separate argument, which is why the config sets
        // only environmentURL.
        Transact.present(app, config, Config.Environment.CUSTOM)
        SystemStandIn.settle()

        val activity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.get()
        SystemStandIn.settle()
        val sheet = activity.sheet!!
        // In form-sheet mode, TransactLayout is the sheet view itself.
        assertSame(sheet.sheet, activity.findViewById(R.id.TransactLayout))
        val webView = OverlaySession.findWebView(sheet.sheet) as WebView
        assertTrue(PageScript(webView).loadedUrl!!.startsWith("${server.url}/initialize/"))
        // After one second of looper time the slide-in has run to the end, which is a progress of
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, sheet.progress)
    }

    @Test
    fun missingOrUnknownInstanceIdCancelsTheActivity() {
        SystemStandIn.provideService(app)
        // One intent has no instanceId and the other names an id the service does not know. After
        // the main looper idles, both activities must be finishing with RESULT_CANCELED.
        for (intent in listOf(
            Intent(app, TransactActivity::class.java),
            Intent(app, TransactActivity::class.java).putExtra("instanceId", "transact-unknown")
        )) {
            val activity = Robolectric.buildActivity(TransactActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
