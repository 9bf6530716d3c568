/*
 * Hosts Transact web content either inside a sliding sheet (the FORM_SHEET presentation) or in a
 * plain layout, and both paths expose a FrameLayout with the TransactLayout id that the other
 * methods search for web views. onCreate reads the intent extras, styles the system bars, binds
 * TransactService and registers the event receiver, and onDestroy undoes that work. In sheet mode,
 * finish runs at most once because of finishRequested: it calls holdForExit on the service, waits
 * for the sheet's exit animation, and onDestroy later calls releaseAfterExit. onStop completes a
 * finish that was requested but has not happened yet. Back presses go through consumeBackPress.
 */
package financial.atomic.transact.activity

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import com.google.android.play.core.splitcompat.SplitCompat
import financial.atomic.callbacks.ActivityBackCallback
import financial.atomic.callbacks.EventReceiver
import financial.atomic.callbacks.TransactServiceConnection
import financial.atomic.log.findParkedView
import financial.atomic.sheet.SheetContainer
import financial.atomic.transact.R
import financial.atomic.transact.Transact
import financial.atomic.transact.service.TransactService
import org.json.JSONObject

class TransactActivity : AppCompatActivity() {
    private val receiver = EventReceiver(this)
    var serviceBound = false
    var receiverRegistered = false
    var sheet: SheetContainer? = null
    var shouldAnimateIn = true
    var finishRequested = false
    var service: TransactService? = null
    var instanceId: String? = null
    private val serviceConnection = TransactServiceConnection(this)
    lateinit var transact: Transact

    companion object

    /**
     * Depth-first search that returns the first WebView in the subtree, including the view itself,
     * or null if there is none.
     */
    private fun findWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findWebView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    // Finishes immediately, without a window transition.
    internal fun finishNow() {
        if (!isFinishing) {
            super.finish()
            // Before API 34 the exit transition is cleared here; from API 34 on, onCreate
            // registers a close-transition override instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overridePendingTransition(0, 0)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Makes code and resources from installed split modules available in this activity's
        // context.
        SplitCompat.installActivity(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the extra is missing, and then every service and receiver cleanup keyed
        // by instance is skipped.
        instanceId = intent?.getStringExtra("instanceId")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val style = intent?.getStringExtra("presentationStyle")

        if (style == "FORM_SHEET") {
            // Only a fresh launch animates the sheet in; an activity recreated from saved state
            // shows it without the entrance animation.
            val shouldAnimate = savedInstanceState == null
            // With no extra, the bar follows the system theme; an extra of true picks the light
            // style and false picks the dark style.
            val statusBarStyle = if (!intent.hasExtra("lightStatusBar")) {
                SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
            } else if (intent.getBooleanExtra("lightStatusBar", false)) {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            } else {
                SystemBarStyle.dark(Color.TRANSPARENT)
            }
            enableEdgeToEdge(
                statusBarStyle,
                navigationBarStyle = SystemBarStyle.auto(
                    lightScrim = Color.TRANSPARENT,
                    darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
                )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            sheet = SheetContainer(this, false, true)
            // Giving the sheet's inner view the same id as the plain layout lets every later
            // findViewById lookup work in both modes.
            sheet!!.sheet.id = R.id.TransactLayout
            setContentView(sheet!!)
            shouldAnimateIn = shouldAnimate
        } else {
            setContentView(R.layout.activity_transact)

            // In the plain layout, the extra sets the status bar icon appearance only on API 35
            // and above for apps that target 35, where the window is drawn edge to edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                intent != null && intent.hasExtra("lightStatusBar")
            ) {
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
                    intent.getBooleanExtra("lightStatusBar", false)
            }
        }

        // onBackPressed below follows the same rule: it calls super only when consumeBackPress
        // declines the press.
        onBackPressedDispatcher.addCallback(this, ActivityBackCallback(this))
        bindService(Intent(this, TransactService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter(Transact.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    @Deprecated("Use OnBackPressedDispatcher instead")
    override fun onBackPressed() {
        if (!consumeBackPress()) {
            super.onBackPressed()
        }
    }

    override fun finish() {
        val sheetView = sheet
        if (sheetView == null) {
            super.finish()
            return
        }

        // Later calls are ignored, so the exit animation and holdForExit happen once per activity.
        if (finishRequested) return
        finishRequested = true
        val activeService = service
        if (instanceId != null && activeService != null) activeService.holdForExit(instanceId!!)

        // Below STARTED the sheet is not on screen, so the activity finishes at once with no
        // transition.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (!isFinishing) {
                super.finish()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overridePendingTransition(0, 0)
            }
            return
        }

        // The real finish is deferred until the sheet reports that its exit animation is done.
        sheetView.animateOut { finishNow() }
    }

    override fun onStop() {
        super.onStop()
        // Handles a finish that was requested but not completed, for example when the exit
        // animation was cut short by the activity stopping.
        if (finishRequested && !isFinishing) {
            super.finish()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overridePendingTransition(0, 0)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val layout = findViewById<FrameLayout>(R.id.TransactLayout) ?: return
        layout.requestLayout()
        // After relayout, any web view shifted right (translationX > 0) has its x set to the new
        // container width, so it stays just past the right edge.
        layout.post {
            val width = layout.width.toFloat()
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                val webView = findWebView(child) ?: continue
                if (webView.translationX > 0f) {
                    webView.x = width
                }
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Covers RUNNING_LOW and every higher level, including UI_HIDDEN and the background
        // levels.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            if (::transact.isInitialized) {
                transact.dispatchEvent(Transact.Event.LOG.value, JSONObject().apply {
                    put("type", "memory-warning")
                    put("level", level)
                })
            }

            val layout = findViewById<FrameLayout>(R.id.TransactLayout)
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                // Passing false clears only the in-memory cache and keeps the disk cache files.
                findWebView(child)?.clearCache(false)
            }
        }
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is ignored.
            unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
        }

        if (receiverRegistered && instanceId != null) {
            Transact.cleanupReceiverForInstance(instanceId!!)
        }

        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }

        // Runs only when the activity is really finishing, not when it is recreated for a
        // configuration change.
        if (::transact.isInitialized && isFinishing) {
            if (!transact.isPaused) {
                transact.dismissLoadingOverlay()
            }
        }

        findViewById<FrameLayout>(R.id.TransactLayout).removeAllViews()
        // Matches the holdForExit call in finish; it runs only when the sheet exit path was taken
        // and the service is still set.
        if (finishRequested && instanceId != null && service != null) {
            service!!.releaseAfterExit(instanceId!!)
        }
        super.onDestroy()
    }

    /**
     * Returns true when the back press is consumed. This happens during a pending finish, when the
     * loading overlay handles it, or when a web view handles it. Children are checked from the
     * last drawn to the first and parked views are skipped. The key goes to the first visible,
     * non-transparent web view, and a false result from it lets the next web view try.
     */
    fun consumeBackPress(): Boolean {
        if (finishRequested) return true
        if (::transact.isInitialized && transact.handleLoadingBackPress()) return true

        val layout = findViewById<FrameLayout>(R.id.TransactLayout) ?: return false
        for (index in layout.childCount - 1 downTo 0) {
            val child = layout.getChildAt(index)
            if (findParkedView(child) != null) continue
            val webView = findWebView(child) ?: continue
            if (webView.visibility == View.VISIBLE && webView.alpha > 0f) {
                if (webView.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) return true
            }
        }
        return false
    }
}
