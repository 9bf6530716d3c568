/*
 * Runs the example host app under Robolectric, which stands in for the device here. The system's
 * part (binding the service, starting the Activity the SDK asks for) and the hosted web app's part
 * (the stand-ins under stubs/) are played around it; the app and the SDK do the rest.
 * Start it with `mvn -B test -Dtest=ExampleHostApp`.
 */
package financial.atomic.example

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import financial.atomic.stubs.AndroidKeyStoreProvider
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.OverlaySession
import financial.atomic.transact.R
import financial.atomic.transact.Transact
import financial.atomic.transact.activity.TransactActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class ExampleHostApp {
    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        AndroidKeyStoreProvider.install()
        // use closes the server when the block ends, also when a step throws.
        WebAppServer().use { webApp ->
            SystemStandIn.provideService(app)
            val intent = Intent(app, ExampleHostActivity::class.java)
                .putExtra("webAppUrl", webApp.url)
                .putExtra("publicToken", "example-public-token")
            // setup() runs the Activity through its lifecycle up to resumed, so onCreate presents
            // the flow during this call.
            Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup()
            SystemStandIn.settle()

            // The !! makes the test fail at this point if no TransactActivity start was requested.
            val transactActivity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.get()
            SystemStandIn.settle()
            val webView = OverlaySession.findWebView(transactActivity.findViewById(R.id.TransactLayout)) as WebView
            val page = PageScript(webView)
            println("[system] the SDK loaded ${page.loadedUrl}")
            // The loaded URL is fetched again only to report the page size; requests.last() is the
            // most recent request the server saw.
            println("[web app] served ${webApp.fetch(page.loadedUrl!!).length} bytes for ${webApp.requests.last()}")

            page.send(Transact.Event.INITIALIZED.value)
            page.send(Transact.Event.LAUNCH.value)
            page.send(Transact.Event.INTERACTION.value, JSONObject().put("name", "Viewed Login Page").put("value", JSONObject().put("company", "Acme")))
            page.send(Transact.Event.TASK_STATUS_UPDATE.value, JSONObject().put("taskId", "task-1").put("status", "processing"))
            // The object {"step":2} is stored under "session" as its JSON text.
            page.send(Transact.Event.AUTOMATION_HANDOFF.value, JSONObject().put("type", "storage-put").put("key", "session").put("value", JSONObject().put("step", 2)))
            // storageGet parses that text back into an object, so the storage response the SDK
            // sends to the page carries {"step":2}.
            page.send(Transact.Event.AUTOMATION_HANDOFF.value, JSONObject().put("type", "storage-get").put("key", "session"))
            println("[web app] the SDK answered: ${page.lastEvaluated?.replace(Regex("\\s+"), " ")?.trim()}")
            // FINISH ends the flow; the lines below read whether TransactActivity is finishing and
            // the taskId in its result intent.
            page.send(Transact.Event.FINISH.value, JSONObject().put("taskId", "task-1"))

            val result = shadowOf(transactActivity)
            println("[system] TransactActivity finishing=${transactActivity.isFinishing} resultCode=${result.resultCode} taskId=${result.resultIntent?.getStringExtra("taskId")}")
        }
    }
}
