/*
 * Checks that host calls and Android callbacks reach the presented page as named events with JSON
 * payloads. Each test opens a flow with ActivityFlow.present, acts, calls settle(), and then reads
 * the last event the page got through lastNativeEvent. assertLastEvent reparses the expected
 * literal through JSONObject before comparing strings, so spacing in the literal does not matter.
 */
package financial.atomic.transact

import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Looper
import androidx.startup.InitializationProvider
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config as RoboConfig

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class HostToPageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    private fun ActivityFlow.assertLastEvent(name: String, payload: String) {
        val (actualName, actualPayload) = lastNativeEvent()
        assertEquals(name, actualName)
        assertEquals(JSONObject(payload).toString(), actualPayload.toString())
    }

    /**
     * The no-id call, the matching-id call and the instance's own sendData all reach the page; an
     * unrelated id must evaluate nothing.
     */
    @Test
    fun sendDataAndDeeplinkReachThisInstancesPageOnly() {
        val flow = ActivityFlow.present(app, server, null)
        val card = Config.TransactDataResponse(card = Config.TransactDataResponse.Card("4111", "12/30", "123"))
        val identity = Config.TransactDataResponse(identity = Config.TransactDataResponse.Identity(firstName = "Ann"))

        Transact.sendData(app, card)
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-card-added-by-sdk", """{"card":{"number":"4111","expiry":"12/30","cvv":"123"}}""")

        Transact.sendData(app, flow.activity.instanceId!!, identity)
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-card-added-by-sdk", """{"identity":{"firstName":"Ann"}}""")

        // lastEvaluated is captured so the unrelated-id call can be shown to evaluate nothing at
        // all.
        val before = flow.page.lastEvaluated
        Transact.sendData(app, "transact-other", card)
        SystemStandIn.settle()
        assertEquals(before, flow.page.lastEvaluated)

        flow.activity.transact.sendData(card)
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-card-added-by-sdk", """{"card":{"number":"4111","expiry":"12/30","cvv":"123"}}""")

        flow.activity.transact.deeplinkToCompany("c42")
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-deeplink-to-company", """{"companyId":"c42"}""")
    }

    @Test
    fun backKeyAndMemoryWarningBecomePageEvents() {
        val flow = ActivityFlow.present(app, server, null)

        // Back becomes sdk-back-button with an empty payload and does not finish the activity.
        flow.activity.onBackPressedDispatcher.onBackPressed()
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-back-button", "{}")
        assertEquals(false, flow.activity.isFinishing)

        // Below RUNNING_LOW nothing is sent; at RUNNING_LOW the page gets a memory warning.
        flow.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        SystemStandIn.settle()
        // The last event is still the back event, so the RUNNING_MODERATE call sent nothing.
        flow.assertLastEvent("sdk-back-button", "{}")
        flow.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        SystemStandIn.settle()
        // The payload carries the trim level constant as given, RUNNING_LOW being 10.
        flow.assertLastEvent("sdk-log", """{"type":"memory-warning","level":10}""")
    }

    @Test
    fun processForegroundAndBackgroundBecomePageEvents() {
        // Sets up androidx.startup's InitializationProvider under the authority this package uses,
        // so its initializers run before the flow starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "financial.atomic.transact.androidx-startup")
        val flow = ActivityFlow.present(app, server, null)
        // After that setup, the last event following present is the foreground one.
        flow.assertLastEvent("sdk-did-enter-foreground", "{}")

        // Pausing and stopping the only started activity is what moves the process to the
        // background.
        flow.controller.pause().stop()
        // The process lifecycle reports the stop after its own delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        SystemStandIn.settle()
        flow.assertLastEvent("sdk-did-enter-background", "{}")
    }
}
