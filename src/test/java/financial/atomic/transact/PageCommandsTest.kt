/*
 * Checks the AUTOMATION_HANDOFF commands that a page sends into a TransactActivity flow (encrypted
 * storage put and get, hide-view and show-view, connect-to-uplink-session and
 * cleanup-application), plus Storage and SimpleStorage used on their own. Flows come from
 * ActivityFlow.present, and the command extension sends each one as the page would. Storage
 * replies are read back with lastNativeEvent, which parses the last script the SDK evaluated in
 * the page. tearDown unbinds the service binder and closes the server after each test.
 */
package financial.atomic.transact

import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.Base64
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.AndroidKeyStoreProvider
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
class PageCommandsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    /** Sends an AUTOMATION_HANDOFF command of [type] with [fields], as the page does. */
    private fun ActivityFlow.command(type: String, fields: String = "{}") {
        // put("type", type) overwrites any "type" given in fields: command("storage-get",
        // """{"key":"profile"}""") sends {"key":"profile","type":"storage-get"}.
        page.send(Transact.Event.AUTOMATION_HANDOFF.value, JSONObject(fields).put("type", type))
    }

    @Test
    fun storagePutThenGetAnswersThePageFromEncryptedStorage() {
        // Installed before presenting, so that Storage has an AndroidKeyStore provider in which to
        // make its key. install does nothing if the provider is already registered.
        AndroidKeyStoreProvider.install()
        val flow = ActivityFlow.present(app, server, null)

        flow.command("storage-put", """{"key":"profile","value":{"name":"Ann"}}""")
        flow.command("storage-get", """{"key":"profile"}""")
        // A get right after a put answers with 'sdk-storage-response', carrying the key and the
        // stored value as a JSON object.
        val (name, payload) = flow.lastNativeEvent()
        assertEquals("sdk-storage-response", name)
        assertEquals("profile", payload.getString("key"))
        assertEquals("Ann", payload.getJSONObject("value").getString("name"))

        // For a key that was never stored, the reply still names the key but has no value field at
        // all.
        flow.command("storage-get", """{"key":"missing"}""")
        val missing = flow.lastNativeEvent().second
        assertEquals("missing", missing.getString("key"))
        assertFalse(missing.has("value"))

        // The stored value is AES-GCM ciphertext with its IV, not the plain text.
        val prefs = app.getSharedPreferences("financial.atomic.transact.secure_storage", Context.MODE_PRIVATE)
        // ISO_8859_1 maps every byte to one char, so arbitrary ciphertext can be searched for
        // "Ann" without decoding errors.
        val cipherText = String(Base64.decode(prefs.getString("profile_data", null)!!, Base64.NO_WRAP), Charsets.ISO_8859_1)
        assertFalse(cipherText.contains("Ann"))
        // The IV is kept in its own preference and decodes to 12 bytes, the usual GCM nonce
        // length.
        assertEquals(12, Base64.decode(prefs.getString("profile_iv", null)!!, Base64.NO_WRAP).size)
    }

    @Test
    fun encryptedStorageFailsInsteadOfWaitingWhenItCouldNotBePrepared() {
        // As after destroy: the instance's scope is cancelled before the key is prepared
        val storage = Storage(app, CoroutineScope(Job()).apply { cancel() })
        // TimeoutCancellationException is itself a CancellationException, so the assert must
        // exclude it. get has to fail on its own within 2 s, not hang until the timeout.
        val error = runCatching { runBlocking { withTimeout(2000) { storage.get("k", "d") } } }.exceptionOrNull()
        assertTrue(error.toString(), error is CancellationException && error !is TimeoutCancellationException)
    }

    @Test
    fun hideViewAndShowViewSlideThePage() {
        val flow = ActivityFlow.present(app, server, null)

        flow.command("hide-view")
        // Advances the main looper clock by one second so that the slide animation can finish. A
        // positive translationX afterwards means the page moved to the right.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        SystemStandIn.settle()
        assertTrue(flow.webView.translationX > 0f)

        flow.command("show-view")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        SystemStandIn.settle()
        // show-view brings the page back fully, with no translation and full alpha.
        assertEquals(0f, flow.webView.translationX)
        assertEquals(1f, flow.webView.alpha)
    }

    @Test
    fun uplinkWithUnknownBrowserOnlyLogsAndCleanupTearsTheSessionDown() {
        val logs = mutableListOf<String>()
        var cleanups = 0
        val receiver = object : TransactBroadcastReceiver() {
            override fun onDebugLog(level: String, tag: String, message: String, data: JSONObject) {
                logs.add("$level $tag $message")
            }
            override fun onCleanup() { cleanups++ }
        }
        // inspect = true is what lets debug logs reach onDebugLog, so the warning below can be
        // seen.
        val flow = ActivityFlow.present(app, server, receiver, inspect = true)
        val instanceId = flow.activity.instanceId!!
        val service = TransactServiceBinder.service!!

        // The handle "nope" matches no browser, so the command only logs a WARN and the instance
        // stays registered in the service.
        flow.command("connect-to-uplink-session", """{"uplinkSessionUrl":"https://uplink.example","browserHandle":"nope"}""")
        assertTrue(logs.toString(), "WARN Automation connectToUplinkSession: no injected browser for handle nope" in logs)
        assertNotNull(service.getTransact(instanceId))

        // cleanup-application removes the instance from the service and calls onCleanup exactly
        // once.
        flow.command("cleanup-application")
        assertNull(service.getTransact(instanceId))
        assertEquals(1, cleanups)
    }

    @Test
    fun simpleStorageKeepsPlainValues() = runBlocking {
        // SimpleStorage keeps values as plain strings in the "financial.atomic.transact.storage"
        // preferences. Once set to null, a get falls back to the given default.
        val storage = SimpleStorage(app)
        storage.set("k", "v")
        assertEquals("v", storage.get("k", null))
        assertEquals("v", app.getSharedPreferences("financial.atomic.transact.storage", Context.MODE_PRIVATE).getString("k", null))
        storage.set("k", null)
        assertEquals("d", storage.get("k", "d"))
    }
}
