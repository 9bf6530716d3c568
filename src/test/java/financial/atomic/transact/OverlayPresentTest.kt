package financial.atomic.transact

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import financial.atomic.service.TransactServiceBinder
import financial.atomic.sheet.SheetPresenterLayout
import financial.atomic.stubs.PageScript
import financial.atomic.stubs.ShadowApiFeature
import financial.atomic.stubs.ShadowProfileStoreImpl
import financial.atomic.stubs.ShadowWebViewCompat
import financial.atomic.stubs.SystemStandIn
import financial.atomic.stubs.WebAppServer
import org.junit.After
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
class OverlayPresentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = WebAppServer()

    @After
    fun tearDown() {
        TransactServiceBinder.unbind(app)
        server.close()
    }

    @Test
    fun probe() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val config = Config(publicToken = "token", environment = Config.Environment.CUSTOM, environmentURL = server.url,
            uplinkSessionUrl = "https://uplink.example/s")
        Transact.present(activity, config)
        SystemStandIn.settle()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        val layout = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<SheetPresenterLayout>().single()
        val web = OverlaySession.findWebView(layout.content)!!
        println("PROBE children=${layout.content.childCount} vis=${web.visibility} parentvis=${(web.parent as android.view.View).visibility} url=${shadowOf(web).lastLoadedUrl}")
        val t = Transact._activeTransact!!
        println("PROBE loadingView=${t.loadingOverlayView()?.visibility} ctrl=${t.loadingController?.isShowing}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        SystemStandIn.settle()
        println("PROBE after1.6 loadingView=${t.loadingOverlayView()?.visibility} ctrl=${t.loadingController?.isShowing} webvis=${web.visibility}")
    }
}
