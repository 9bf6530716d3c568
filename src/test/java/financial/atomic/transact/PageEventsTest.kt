/*
 * Holds ActivityFlow, the test helper that presents a flow through TransactService into
 * TransactActivity, and checks that events sent by the page reach TransactBroadcastReceiver
 * callbacks. ActivityFlow.present provides the service and presents against the local
 * WebAppServer. It then starts the TransactActivity that was asked for and wraps its WebView in a
 * PageScript, and PageCommandsTest reuses it. PageEventsTest's receiver turns every callback, in
 * both its JSON and its typed form, into one string in calls, and every debug log into one string
 * in logs. The order and the fields of all dispatches can therefore be compared against a single
 * expected list.
 */
package financial.atomic.transact

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig

/** A flow presented through TransactService into TransactActivity, with its page. */
internal class ActivityFlow(val controller: ActivityController<TransactActivity>) {
    /**
     * Read through the controller on every access.
     */
    val activity: TransactActivity get() = controller.get()
    /**
     * Looked up once, when the flow is built, so an ActivityFlow must only be built after the
     * activity has been set up and settled, as present does.
     */
    val webView = OverlaySession.findWebView(activity.findViewById(R.id.TransactLayout)) as WebView
    val page = PageScript(webView)

    /** Name and payload of the last `sdk-native-event` the SDK evaluated in the page. */
    fun lastNativeEvent(): Pair<String, JSONObject> {
        val script = page.lastEvaluated!!
        assertTrue(script, "new CustomEvent('sdk-native-event'" in script)
        // Uses the first line that contains "detail:". It takes the name between "name: '" and the
        // next quote, so a name that contains a quote would be cut short.
        val detail = script.lines().first { "detail:" in it }.trim()
        val name = detail.substringAfter("name: '").substringBefore("'")
        // Expects the payload JSON to be followed on that line only by the closing brace of the
        // detail object. For a line ending in payload: {"key":"k"} }, removeSuffix drops the outer
        // brace and trim drops the space, leaving {"key":"k"}.
        return name to JSONObject(detail.substringAfter("payload: ").removeSuffix("}").trim())
    }

    companion object {
        fun present(app: Application, server: WebAppServer, receiver: TransactBroadcastReceiver?, inspect: Boolean = false): ActivityFlow {
            // Must come before present: OverlayPresentTest's app-context case skips this call, and
            // there no activity is started.
            SystemStandIn.provideService(app)
            val config = Config(
                publicToken = "token", environment = Config.Environment.CUSTOM,
                environmentURL = server.url, inspectWebContents = inspect
            )
            Transact.present(app, config, receiver)
            SystemStandIn.settle()
            // The !! fails the test if present did not ask for a TransactActivity.
            val controller = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!
            SystemStandIn.settle()
            return ActivityFlow(controller)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class PageEventsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    private val calls = mutableListOf<String>()
    private val logs = mutableListOf<String>()

    /** Records every callback (both overloads) with the fields it was given. */
    private val receiver = object : TransactBroadcastReceiver() {
        override fun onLaunch() { calls.add("launch") }
        // The JSON overload records the payload's field count and the typed one records its name
        // and value. An INTERACTION with name and value therefore gives "interaction:2" and then
        // "interaction:Viewed:{...}".
        override fun onInteraction(data: JSONObject) { calls.add("interaction:${data.length()}") }
        override fun onInteraction(name: String, value: JSONObject) { calls.add("interaction:$name:$value") }
        override fun onDataRequest(data: JSONObject) { calls.add("data:${data.getString("identifier")}") }
        override fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) {
            calls.add("data:$fields:$taskId:$userId:$identifier")
        }
        override fun onOpenURL(data: JSONObject, context: Context?) { calls.add("url:${data.getString("url")}") }
        override fun onTaskStatusUpdate(data: JSONObject) { calls.add("task:${data.getInt("extra")}") }
        override fun onTaskStatusUpdate(taskData: Config.TaskStatusUpdate) {
            calls.add("task:${taskData.taskId}:${taskData.status}:${taskData.product}")
        }
        override fun onAuthStatusUpdate(data: JSONObject) { calls.add("auth:${data.getString("status")}") }
        override fun onAuthStatusUpdate(authStatus: Config.TransactAuthStatusUpdate) {
            calls.add("auth:${authStatus.status}:${authStatus.company?.id}:${authStatus.company?.name}")
        }
        override fun onFinish(data: JSONObject) { calls.add("finish:${data.length()}") }
        override fun onFinish(taskId: String) { calls.add("finish:$taskId") }
        override fun onClose(data: JSONObject) { calls.add("close:${data.length()}") }
        override fun onClose(reason: String) { calls.add("close:$reason") }
        override fun onDebugLog(level: String, tag: String, message: String, data: JSONObject) {
            logs.add("$level $tag $message")
        }
    }

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    @Test
    fun pageEventsReachTheHostReceiverWithTheirFields() {
        // The expected list shows that, for each event, the JSON overload is called before the
        // typed one.
        val page = ActivityFlow.present(app, server, receiver).page
        fun send(event: Transact.Event, json: String) = page.send(event.value, JSONObject(json))

        send(Transact.Event.LAUNCH, "{}")
        send(Transact.Event.INTERACTION, """{"name":"Viewed","value":{"screen":"welcome"}}""")
        send(Transact.Event.DATA_REQUEST, """{"fields":["card","identity"],"taskId":"t1","userId":"u1","identifier":"r1"}""")
        send(Transact.Event.OPEN_URL, """{"url":"https://example.com/help"}""")
        // "extra" is no typed field, so only the JSON overload sees the 7. The status "completed"
        // becomes COMPLETED, while product stays "deposit".
        send(Transact.Event.TASK_STATUS_UPDATE, """{"taskId":"t1","product":"deposit","status":"completed","extra":7}""")
        // The company's "_id" is what ends up as company.id in the typed update.
        send(Transact.Event.AUTH_STATUS_UPDATE, """{"status":"authenticated","company":{"_id":"c1","name":"Acme"}}""")
        send(Transact.Event.FINISH, """{"taskId":"t1"}""")
        send(Transact.Event.CLOSE, """{"reason":"user"}""")

        assertEquals(
            listOf(
                "launch",
                "interaction:2", """interaction:Viewed:{"screen":"welcome"}""",
                "data:r1", "data:[card, identity]:t1:u1:r1",
                "url:https://example.com/help",
                "task:7", "task:t1:COMPLETED:deposit",
                "auth:authenticated", "auth:authenticated:c1:Acme",
                "finish:1", "finish:t1",
                "close:1", "close:user"
            ),
            calls
        )
        // onOpenURL's default opens the URL in a view activity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/help"), opened.data)
        // Without inspect no log reaches onDebugLog at all, not even the view-ready line that the
        // next test expects.
        assertTrue(logs.isEmpty())
    }

    @Test
    fun unknownEventIsLoggedAndDroppedUndecodableUpdatesSkippedAndLogsReachOnDebugLogWhenInspecting() {
        val page = ActivityFlow.present(app, server, receiver, inspect = true).page
        assertTrue(logs.toString(), logs.any { it.startsWith("DEBUG Transact Transact view ready: ${server.url}") })

        // The unknown event name calls no callback and is reported as a WARN from TransactEvents.
        page.send("atomic-transact-no-such-event", JSONObject().put("x", JSONArray()))

        assertTrue(calls.isEmpty())
        assertEquals("WARN TransactEvents Invalid Event Type: atomic-transact-no-such-event", logs.last())

        // An update without its required status reaches neither callback
        page.send(Transact.Event.TASK_STATUS_UPDATE.value, JSONObject("{\"taskId\":\"t1\",\"extra\":1}"))
        page.send(Transact.Event.AUTH_STATUS_UPDATE.value, JSONObject("{\"company\":{}}"))
        assertTrue(calls.toString(), calls.isEmpty())
    }
}
