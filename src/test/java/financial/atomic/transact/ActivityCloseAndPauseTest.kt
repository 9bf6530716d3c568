/*
 * Drives TransactActivity under Robolectric through its close, finish and pause paths, checking
 * both the activity and the service's record of the instance. Each test builds a Config aimed at
 * the local WebAppServer, calls Transact.present, starts the activity that call requested through
 * SystemStandIn, and calls settle() after each step before asserting. page() wraps the WebView
 * under TransactLayout in a PageScript, so a test can send events as the web page would. tearDown
 * unbinds the service and closes the server after every test.
 */
package financial.atomic.transact

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import financial.atomic.service.TransactServiceBinder
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import financial.atomic.transact.activity.TransactActivity
import financial.atomic.transact.service.TransactService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@RoboConfig(
    shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
    instrumentedPackages = ["androidx.webkit"]
)
class ActivityCloseAndPauseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()
    /**
     * JUnit builds a new instance per test, so each test gets its own server and service; the
     * getTransact checks below query this service.
     */
    private val service: TransactService = SystemStandIn.provideService(app).get()

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    /**
     * Defaults to FULL_SCREEN and returns the controller rather than the activity, so a test can
     * drive pause, stop and destroy itself.
     */
    private fun present(style: Config.PresentationStyle = Config.PresentationStyle.FULL_SCREEN):
        ActivityController<TransactActivity> {
        val config = Config(
            publicToken = "token", environment = Config.Environment.CUSTOM,
            environmentURL = server.url, presentationStyle = style
        )
        Transact.present(app, config)
        SystemStandIn.settle()
        // The !! fails the test when present requested no TransactActivity; the trailing settle
        // runs before the controller is returned.
        return SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.also { SystemStandIn.settle() }
    }

    private fun page(activity: TransactActivity) =
        PageScript(OverlaySession.findWebView(activity.findViewById(R.id.TransactLayout)) as WebView)

    @Test
    fun hostCloseAndHideFinishTheActivity() {
        // Two calls target an instance id and two take none, ignoring the id they are given; every
        // one must finish the current activity, and a fresh activity is presented on each pass.
        val calls = listOf<(Context, String) -> Unit>(
            { c, id -> Transact.close(c, id) },
            { c, _ -> Transact.close(c) },
            { c, id -> Transact.hideTransact(c, id) },
            { c, _ -> Transact.hideTransact(c) },
        )
        for (call in calls) {
            val activity = present().get()
            // Closing an unrelated id must leave this activity running, so close has to match on
            // instanceId rather than end whatever is shown.
            Transact.close(app, "transact-other")
            SystemStandIn.settle()
            assertFalse(activity.isFinishing)
            call(app, activity.instanceId!!)
            SystemStandIn.settle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun pageFinishGivesOkAfterTheSheetExitsAndCleanupWaitsForTheActivity() {
        val controller = present(Config.PresentationStyle.FORM_SHEET)
        val activity = controller.get()
        val id = activity.instanceId!!
        // One second of main-looper time lets the sheet's entrance reach full progress before the
        // page acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, activity.sheet!!.progress)
        // FINISH with a taskId takes the sheet back to 0 and finishes with RESULT_OK, copying
        // taskId into the result intent.
        page(activity).send(Transact.Event.FINISH.value, JSONObject().put("taskId", "task-1"))
        assertEquals(0f, activity.sheet!!.progress)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("task-1", shadowOf(activity).resultIntent.getStringExtra("taskId"))

        // CLEANUP_APPLICATION alone leaves the instance registered; only once the activity is
        // destroyed does the service drop it.
        page(activity).send(Transact.Event.CLEANUP_APPLICATION.value)
        assertNotNull(service.getTransact(id))
        controller.pause().stop().destroy()
        SystemStandIn.settle()
        assertNull(service.getTransact(id))
    }

    @Test
    fun pauseThenResumeShowsTheSameTransactAgain() {
        val first = present()
        val id = first.get().instanceId!!
        page(first.get()).send(Transact.Event.NATIVE_HIDE.value)
        // pauseTransact suspends, so it runs in async on MainScope; getCompleted throws if settle
        // has not finished it, which also checks that the pause completed.
        val pausing = MainScope().async { Transact.pauseTransact() }
        SystemStandIn.settle()
        val ref = pausing.getCompleted()
        assertSame(first.get().transact, ref.transact)
        assertTrue(ref.transact.isPaused)
        // While paused, the page's show request is ignored: the page stays parked off the edge.
        page(first.get()).send(Transact.Event.NATIVE_SHOW.value)
        assertTrue(ref.transact._transact.view().translationX > 0f)
        // The first activity is hidden and destroyed while paused; the instance must outlive it
        // for the resume below.
        Transact.hideTransact(app, id)
        SystemStandIn.settle()
        first.pause().stop().destroy()

        // resume requests a new TransactActivity, which gets the same instanceId and transact
        // object and clears isPaused.
        ref.resume(app)
        SystemStandIn.settle()
        val activity = SystemStandIn.startRequestedActivity(app, TransactActivity::class.java)!!.get()
        SystemStandIn.settle()
        assertEquals(id, activity.instanceId)
        assertSame(ref.transact, activity.transact)
        assertFalse(ref.transact.isPaused)

        // Not paused, so the page's CLOSE gives a result; before INITIALIZED it also drops the instance.
        page(activity).send(Transact.Event.CLOSE.value, JSONObject().put("reason", "done"))
        assertEquals("done", shadowOf(activity).resultIntent.getStringExtra("reason"))
        assertNull(service.getTransact(id))
        // With no active transact, pauseTransact fails with PauseTransactException, which
        // getCompleted rethrows.
        val noActive = MainScope().async { Transact.pauseTransact() }
        SystemStandIn.settle()
        assertThrows(Transact.PauseTransactException::class.java) { noActive.getCompleted() }
    }
}
