/*
 * Hosts a web-driven flow in an embedded browser page and relays events between that page and the
 * host app. Construction starts setup on the main thread: it registers event handlers, builds the
 * page and loading overlay, then adds a process lifecycle observer. The `ready` deferred gates
 * every later call that touches the page. Page events arrive through the Emitter handlers, and
 * many are rebroadcast as app-local intents tagged with this instance's id. The companion object
 * starts presentation, sends broadcast commands and keeps a registry of receivers keyed by
 * instance id. It also holds the most recently constructed instance, which `pauseTransact` and
 * `destroy` use.
 */
package financial.atomic.transact

import financial.atomic.muppet.Emitter
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import financial.atomic.bridge.KeyValueStore
import financial.atomic.bridge.TransactJsBridge
import financial.atomic.bridge.forwardLogsToTransactLogger
import financial.atomic.automation.AutomationHandler
import financial.atomic.service.TransactServiceBinder
import financial.atomic.log.LogLevel
import financial.atomic.log.Logger
import financial.atomic.log.ThemeUtils
import financial.atomic.muppet.Browser
import financial.atomic.muppet.Muppet
import financial.atomic.muppet.MuppetProfile
import financial.atomic.muppet.Page
import financial.atomic.muppet.UnsupportedWebViewProviderException
import financial.atomic.muppet.Browser.Event as BrowserEvent
import financial.atomic.muppet.Page.Event as PageEvent
import financial.atomic.muppet.inter.Browser as InterBrowser
import financial.atomic.muppet.inter.Page as InterPage
import financial.atomic.muppet.inject
import financial.atomic.sheet.SheetContainer
import financial.atomic.sheet.SheetPresenterLayout
import financial.atomic.sheet.TransactWebView
import financial.atomic.transact.analytics.TimingRecorder
import financial.atomic.transact.analytics.TransactCloseSource
import financial.atomic.transact.analytics.TransactEntrypoint
import financial.atomic.transact.analytics.TransactExitReason
import financial.atomic.transact.analytics.TransactPresentationContainer
import financial.atomic.transact.analytics.TransactPresentationStyle
import financial.atomic.transact.analytics.TransactTracer
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import financial.atomic.transact.view.HandlerScheduler
import financial.atomic.transact.view.LoadingController
import financial.atomic.transact.view.TransactLoadingView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * `show` asks for the page to be revealed on first paint. `overlayContainer`, when given, receives
 * the browser view and the loading overlay. `ownsPresentation` feeds the decision to show a
 * loading surface, and `instanceId` tags every broadcast this instance sends.
 */
class Transact(
    internal val context: Context,
    config: Config,
    show: Boolean = true,
    private val overlayContainer: ViewGroup? = null,
    internal val instanceId: String = nextInstanceId(),
    private val ownsPresentation: Boolean = false
) : Emitter<JSONObject>() {

    enum class SecurityLevel(val value: String) {
        HIGH_RISK("high-risk"),
        DEFAULT("default")
    }

    /**
     * The values are sent as close reasons; `NAVIGATION_ERROR` is used when page navigation fails.
     */
    enum class Error(val value: String) {
        NAVIGATION_ERROR("navigation-error"),
        SIGNATURE_ERROR("signature-error")
    }

    /**
     * Each value is the wire string exchanged with the page or put in broadcasts, and `byValue`
     * maps a string back to its constant.
     */
    enum class Event(val value: String) {
        CLOSE("atomic-transact-close"),
        FINISH("atomic-transact-finish"),
        INTERACTION("atomic-transact-interaction"),
        OPEN_URL("atomic-transact-open-url"),
        DATA_REQUEST("atomic-transact-data-request"),
        LAUNCH("atomic-transact-launch"),
        TASK_STATUS_UPDATE("atomic-transact-task-status-update"),
        AUTH_STATUS_UPDATE("atomic-transact-auth-status-update"),
        DEBUG_LOG("atomic-transact-debug-log"),
        AUTOMATION_HANDOFF("atomic-transact-automation-handoff"),
        AUTH_POLL("auth-poll"),
        BACK("sdk-back-button"),
        BACKGROUND("sdk-did-enter-background"),
        CARD_ADDED_BY_SDK("sdk-card-added-by-sdk"),
        CLEANUP_APPLICATION("cleanup-application"),
        DISMISS("atomic-transact-dismiss"),
        DOM_POLL("dom-poll"),
        EVALUATE_ON_DEVICE("evaluate-on-device"),
        EVALUATE_RESPONSE("sdk-evaluate-response"),
        EXIT_AUTH("sdk-exit-auth"),
        FOREGROUND("sdk-did-enter-foreground"),
        LOG("sdk-log"),
        INITIALIZED("atomic-transact-initialized"),
        INTERNAL_LOG("internal-log"),
        INTERNAL_INTERCEPTED_REQUEST("internal-intercepted-request"),
        INTERCEPTED_REQUEST("sdk-intercepted-request"),
        NATIVE_EVENT("sdk-native-event"),
        NATIVE_NAVIGATE("native-navigate"),
        NATIVE_NAVIGATE_FINISHED("sdk-native-navigate-finished"),
        NATIVE_NETWORK_REQUEST("native-network-request"),
        NATIVE_NETWORK_RESPONSE("native-network-response"),
        NATIVE_HIDE("native-hide"),
        NATIVE_SHOW("native-show"),
        NETWORK_REQUEST_ON_DEVICE("network-request-on-device"),
        NETWORK_RESPONSE("sdk-network-response"),
        PAUSE_REQUEST("pause-request"),
        RR_WEB("rrweb-event"),
        RR_WEB_RESPONSE("sdk-rrweb-event"),
        SDK_ERROR("sdk-error"),
        SDK_DEEPLINK_TO_COMPANY("sdk-deeplink-to-company"),
        STORAGE_GET("storage-get"),
        STORAGE_PUT("storage-put"),
        STORAGE_RESPONSE("sdk-storage-response"),
        UPDATE_URL("sdk-update-url"),
        UPDATE_DOM_STATE("sdk-update-dom-state"),
        USER_AUTHENTICATED("sdk-user-authenticated"),
        SHOW_VIEW("show-view"),
        HIDE_VIEW("hide-view"),
        CONNECT_TO_UPLINK_SESSION("connect-to-uplink-session"),
        CLEANUP("atomic-transact-cleanup");

        companion object {
            /**
             * Does a linear, case-sensitive scan over every constant. For example, "sdk-log"
             * returns LOG. A string with no match throws IllegalArgumentException with no message
             * rather than returning null.
             */
            fun byValue(value: String): Event {
                for (event in values()) {
                    if (event.value == value) return event
                }
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Thrown by `pauseTransact` when no instance is active.
     */
    class PauseTransactException(message: String) : Exception(message)

    internal val logTag = "Transact"

    /**
     * The theme fallback is resolved once, at construction, from the current night mode.
     * `darkSurface` reads this theme first, so a later change of mode does not alter it.
     */
    internal val _config: Config = config.copy(
        theme = config.theme ?: Config.Theme(dark = ThemeUtils.isNightModeActive(context))
    )

    /**
     * Created on first use of `browser`, and its logs are forwarded to the Transact logger from
     * then on.
     */
    private val _muppet by lazy {
        Muppet(context, "transact", _config.inspectWebContents).also {
            forwardLogsToTransactLogger(it)
        }
    }

    /**
     * Launched lazily, so the first call to `view()` or `setupTransactView` starts the browser.
     */
    private val browser: Browser by lazy { _muppet.launch() }

    /**
     * Assigned in `setupTransactView` before `ready` completes. Code that touches it either awaits
     * `ready` or checks `isInitialized` first.
     */
    internal lateinit var _transact: Page

    /**
     * Browsers created on demand by `createBrowser` for injection. `destroy` closes and clears
     * them.
     */
    private val browsers = ArrayList<Browser>()

    private val automation by lazy { AutomationHandler(this) }

    /**
     * Exposed to the page as `TransactEvents` in `setupTransactView`.
     */
    internal val _events = TransactJsBridge(this)

    /**
     * Runs on the Default dispatcher, and most launches switch to Main. `destroy` cancels it,
     * which ends pending dispatches, including those still waiting on `ready`.
     */
    internal val _scope = CoroutineScope(Dispatchers.Default)

    internal val _storage: KeyValueStore by lazy { Storage(context, _scope) }

    /**
     * Completed once the page and token script exist, just before navigation. When the WebView
     * provider is unsupported it is cancelled instead, so any `await` on it throws
     * CancellationException.
     */
    internal val ready = CompletableDeferred<Unit>()

    /**
     * Generation counter incremented by every `show` and `hide`, so a `hide` that finishes after a
     * newer transition can see it was superseded. `hidePending` stays true while a `hide` is in
     * progress, which tells the next `show` to undo it.
     */
    private var transitionCount = 0
    private var hidePending = false

    /**
     * Set by `pauseTransact`. While true, NATIVE_SHOW events and the first-paint reveal do not
     * show the view.
     */
    internal var isPaused = false

    internal val tracer = TransactTracer(_config.platform)
    internal val timingRecorder = TimingRecorder(tracer)

    internal var loadingController: LoadingController? = null
    private var loadingView: TransactLoadingView? = null

    /**
     * Set only by `closeFromNativeLoader`. `destroy` reports it as the session status, or
     * "destroyed" if it was never set.
     */
    @Volatile
    internal var finishStatus: String? = null

    @Volatile
    internal var closing = false

    /**
     * Set when page navigation fails, so the close that follows is known to come from a page error.
     */
    @Volatile
    internal var dismissed = false

    /**
     * Set before the probe launches, so the page-start and reveal-decision triggers probe only
     * once between them.
     */
    @Volatile
    private var networkProbeStarted = false

    @Volatile
    private var revealed = false

    @Volatile
    internal var closeSource: TransactCloseSource? = null

    /**
     * Kept so that `destroy` can remove the observer from the process lifecycle.
     */
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Lenient parser used only to render task status updates for the debug log.
     */
    internal val _taskUpdateJson = Json { ignoreUnknownKeys = true }

    /**
     * Becoming the active instance also sends every Logger line out as a DEBUG_LOG broadcast for
     * this instance. Event handlers are registered before the page is built, so events from the
     * page always find a handler. The profile must be prepared before the view is set up.
     */
    init {
        _activeTransact = this
        Logger.debugEnabled = _config.inspectWebContents
        Logger.sink = { level, tag, msg, e -> emitDebugLog(level, tag, msg, e) }
        _scope.launch(Dispatchers.Main) {
            setupEvents()
            try {
                MuppetProfile.prepare(context)
                setupTransactView(_config, show)
                setupLifecycle()
            } catch (e: UnsupportedWebViewProviderException) {
                ready.cancel()
                val info = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
                tracer.setWebViewInfo(info?.packageName, info?.versionName)
                Logger.error(
                    logTag,
                    "Muppet profile unavailable: reason=${e.reason} feature=MULTI_PROFILE " +
                        "provider=${info?.packageName ?: "unknown"} version=${info?.versionName ?: "unknown"}"
                )
                closeFromNativeLoader("error", ERROR_CODE_UNSUPPORTED_PROVIDER)
            }
        }
    }

    // Handles of pages whose operation failures are already being watched
    private val watchedPageHandles = LinkedHashSet<String>()

    companion object {
        // Action shared by every broadcast. `sendBroadcast` restricts delivery to this app's
        // package.
        val ACTION_EVENT = "financial.atomic.transact.EVENT"

        // Process-wide counter, so ids run "transact-1", "transact-2" and so on across instances.
        private val instanceCounter = AtomicLong(0)

        // Maps an instance id, or "__legacy__" for receivers without one, to the context and
        // receiver used to register it.
        private val receiverRegistrations = ConcurrentHashMap<String, ReceiverRegistration>()

        // The most recently constructed instance. `destroy` clears it only when it still points at
        // that instance.
        internal var _activeTransact: Transact? = null

        internal fun nextInstanceId(): String =
            "transact-${instanceCounter.incrementAndGet()}"

        // Same as the main overload, with the environment replaced in a copy of the config.
        fun present(context: Context, config: Config, environment: Config.Environment) {
            present(context, config.copy(environment = environment))
        }

        // The receiver is given the new id before it is registered, so its registry key and the
        // broadcasts' instanceId match.
        @JvmOverloads
        fun present(
            context: Context,
            config: Config,
            receiver: TransactBroadcastReceiver? = null,
            flags: Int = 0
        ) {
            Logger.debugEnabled = config.inspectWebContents
            val instanceId = nextInstanceId()
            if (receiver != null) {
                receiver.instanceId = instanceId
                registerReceiver(context, receiver)
            }

            val shouldShowStartupScreen = config.uplinkSessionUrl != null
            // With neither an action task nor an uplink session, presentation goes through the
            // bound service and no Activity is needed.
            if (!config.hasActionTask() && !shouldShowStartupScreen) {
                TransactServiceBinder.bind(context) {
                    it.present(context, config, instanceId, flags)
                }
                return
            }

            val activity = context as? Activity
            if (activity == null) {
                Logger.error(
                    "Transact",
                    "present(): action/uplink flows require an Activity context"
                )
                // No instance will report CLEANUP to unregister it
                if (receiver != null) unregisterReceiver(context, receiver)
                return
            }

            // The startup screen is revealed only for an uplink session with no action task. When
            // an action task is present, `show` is false and the page is not revealed on first
            // paint.
            presentOverlay(
                activity,
                config,
                instanceId,
                show = shouldShowStartupScreen && !config.hasActionTask()
            )
        }

        // The sheet layout is built first so that its content view becomes the instance's overlay
        // container, with `ownsPresentation` set. The instance's dark-surface choice is copied to
        // the sheet before it is presented.
        private fun presentOverlay(activity: Activity, config: Config, instanceId: String, show: Boolean = false) {
            val layout = SheetPresenterLayout(activity, config.presentationStyle)
            val transact = Transact(activity, config, show, layout.content, instanceId, true)
            layout.sheetLayout?.setSurfaceDark(transact.darkSurface)
            transact.tracer.setObservabilityContext(
                TransactEntrypoint.PRESENT_ACTION,
                TransactPresentationContainer.OVERLAY,
                TransactPresentationStyle.of(config.presentationStyle)
            )
            OverlaySession(activity, transact, layout).present()
        }

        // Posts to the main looper, so the unregistration runs on the main thread after the
        // current work. The map entry is removed before unregistering.
        internal fun cleanupReceiverForInstance(instanceId: String) {
            Handler(Looper.getMainLooper()).post {
                receiverRegistrations.remove(instanceId)?.let { reg ->
                    unregisterReceiver(reg.context, reg.receiver)
                }
            }
        }

        // Acts only if the registration for this id holds this exact receiver object. A newer
        // receiver registered under the same id is left in place.
        internal fun unregisterAfterCleanup(instanceId: String, receiver: TransactBroadcastReceiver) {
            val reg = receiverRegistrations[instanceId]
            if (reg == null || reg.receiver !== receiver) return
            Logger.debug("Transact", "Unregistering receiver for $instanceId after cleanup")
            unregisterReceiver(reg.context, receiver)
        }

        // Unregisters and drops every registration that was made with this exact context.
        internal fun cleanupRegisteredReceiver(context: Context) {
            receiverRegistrations.entries
                .filter { it.value.context === context }
                .forEach { entry ->
                    unregisterReceiver(context, entry.value.receiver)
                    receiverRegistrations.remove(entry.key)
                }
        }

        // Sends DISMISS with null data. `close` sends the same type with an empty JSON object
        // instead.
        fun hideTransact(context: Context) {
            sendBroadcast(context, "DISMISS", null)
        }

        fun hideTransact(context: Context, instanceId: String) {
            sendBroadcast(context, "DISMISS", null, instanceId)
        }

        // Serializes the response to a JSON string and broadcasts it without an instance id.
        fun sendData(context: Context, data: Config.TransactDataResponse) {
            val json = Json.encodeToString(Config.TransactDataResponse.serializer(), data)
            sendBroadcast(context, "CARD_ADDED_BY_SDK", json)
        }

        fun sendData(context: Context, instanceId: String, data: Config.TransactDataResponse) {
            val json = Json.encodeToString(Config.TransactDataResponse.serializer(), data)
            sendBroadcast(context, "CARD_ADDED_BY_SDK", json, instanceId)
        }

        // Leaves the instance id out, so the intent carries no "instanceId" extra.
        fun sendBroadcast(context: Context, type: String, data: String? = null) {
            sendBroadcast(context, type, data, null)
        }

        internal fun sendBroadcast(
            context: Context,
            type: String,
            data: String?,
            instanceId: String?
        ) {
            // `setPackage` limits delivery to this app. The instanceId extra is added only when it
            // is non-null.
            val intent = Intent(ACTION_EVENT).apply {
                setPackage(context.applicationContext.packageName)
                putExtra("type", type)
                putExtra("data", data)
                instanceId?.let { putExtra("instanceId", it) }
            }

            context.sendBroadcast(intent)
        }

        // A receiver without an instance id is filed under "__legacy__".
        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        fun registerReceiver(context: Context, receiver: TransactBroadcastReceiver) {
            val instanceId = receiver.instanceId ?: "__legacy__"

            // Remove any stale registrations for this receiver or instance
            receiverRegistrations.entries
                .filter { it.value.receiver === receiver || it.key == instanceId }
                .forEach { (_, reg) ->
                    unregisterReceiver(reg.context, reg.receiver)
                }

            // Android 13 and later require an explicit export flag. RECEIVER_NOT_EXPORTED limits
            // senders to this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    receiver,
                    IntentFilter(ACTION_EVENT),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(receiver, IntentFilter(ACTION_EVENT))
            }

            // Recorded after registration. `unregisterReceiver` above has already removed stale
            // entries for this receiver or key.
            receiverRegistrations[instanceId] = ReceiverRegistration(context, receiver)
        }

        // The IllegalArgumentException thrown for a receiver that is not registered is swallowed,
        // so unregistering twice is harmless. Every registry entry holding this receiver is then
        // dropped.
        fun unregisterReceiver(context: Context, receiver: TransactBroadcastReceiver) {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
                // Receiver was not registered
            }
            receiverRegistrations.entries.removeAll { it.value.receiver === receiver }
        }

        // DISMISS carrying "{}" as data, where `hideTransact` carries null.
        fun close(context: Context) {
            sendBroadcast(context, "DISMISS", JSONObject().toString())
        }

        fun close(context: Context, instanceId: String) {
            sendBroadcast(context, "DISMISS", JSONObject().toString(), instanceId)
        }

        // Runs on Main, so the flag is set on the same thread that reads it in the show handlers.
        // Throws PauseTransactException when no instance is active.
        suspend fun pauseTransact(animated: Boolean = true): PausedTransactRef {
            return withContext(Dispatchers.Main) {
                val active = _activeTransact
                    ?: throw PauseTransactException("No active Transact instance")
                active.isPaused = true
                PausedTransactRef(active)
            }
        }

        // The context is kept because a receiver must be unregistered from the context it was
        // registered with.
        data class ReceiverRegistration(
            val context: Context,
            val receiver: TransactBroadcastReceiver
        )
    }

    /**
     * Clears the global instance and log sink only when they still belong to this instance, so a
     * newer one keeps its logging. Observer removal and browser closing are posted to the main
     * thread. The session span is finished with the recorded status, and the third argument is
     * true when no load time was recorded. The coroutine scope is cancelled last.
     */
    fun destroy() {
        if (_activeTransact == this) {
            _activeTransact = null
            Logger.sink = null
        }
        lifecycleObserver?.let { observer ->
            CoroutineScope(Dispatchers.Main.immediate).launch {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            }
        }
        lifecycleObserver = null
        for (injected in browsers) {
            try {
                CoroutineScope(Dispatchers.Main).launch {
                    injected.close()
                }
            } catch (_: Exception) {
            }
        }
        browsers.clear()
        tracer.scope.launch {
            tracer.finishSessionSpan(
                finishStatus ?: "destroyed",
                null,
                timingRecorder.msTimeToLoad == null,
                timingRecorder,
                TransactExitReason.SDK_DISMISSED
            )
        }
        dismissLoadingOverlay()
        if (::_transact.isInitialized) {
            _transact.close()
        }
        sendBroadcast(context, Event.CLEANUP.name, null, instanceId)
        _scope.cancel()
    }

    /**
     * Returns the main browser's view, and launches the browser if this is its first use.
     */
    fun view(): View = browser.view()

    internal fun loadingOverlayView(): View? = loadingView

    /**
     * The configured theme wins. Night mode is read only when the config has no theme.
     */
    internal val darkSurface: Boolean
        get() = _config.theme?.dark ?: ThemeUtils.isNightModeActive(context)

    /**
     * Safe to call repeatedly. The listener is cleared before the animation is cancelled, so the
     * fade-out listener from `runLoadingHandoff` does not re-enter this method. The detached
     * overlay is reset to full alpha. The browser's handoff offset is reset only after the page
     * exists, so an early call does not launch the browser through `view()`.
     */
    internal fun dismissLoadingOverlay() {
        loadingController?.dispose()
        loadingController = null
        loadingView?.let { overlay ->
            loadingView = null
            overlay.animate().setListener(null)
            overlay.animate().cancel()
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            overlay.alpha = 1f
        }
        if (::_transact.isInitialized) {
            view().translationY = 0f
        }
    }

    /**
     * Consumes the back press only while the controller is showing and the overlay is attached,
     * and routes it to the same path as the close button.
     */
    internal fun handleLoadingBackPress(): Boolean {
        val controller = loadingController ?: return false
        if (controller.isShowing && loadingView?.parent != null) {
            controller.onCloseTapped()
            return true
        }
        return false
    }

    /**
     * The main browser's view comes first, then the injected browsers' views in creation order.
     */
    internal val allViews: List<View>
        get() {
            val views = ArrayList<View>()
            views.add(browser.view())
            for (injected in browsers) {
                views.add(injected.view())
            }
            return views
        }

    /**
     * Dispatches straight into this instance's page rather than broadcasting, unlike the companion
     * overload.
     */
    fun sendData(data: Config.TransactDataResponse) {
        dispatchEvent(
            Event.CARD_ADDED_BY_SDK.value,
            JSONObject(Json.encodeToString(Config.TransactDataResponse.serializer(), data))
        )
    }

    fun deeplinkToCompany(companyId: String) {
        val payload = JSONObject().put("companyId", companyId)
        dispatchEvent(Event.SDK_DEEPLINK_TO_COMPANY.value, payload)
    }

    /**
     * Waits for `ready` on Main, then fires a CustomEvent on the page's body. The JSONObject's
     * text is inserted as a JavaScript object literal. For example, FOREGROUND produces detail `{
     * name: 'sdk-did-enter-foreground', payload: {} }`. The result of evaluation is ignored.
     */
    internal fun dispatchEvent(type: String, payload: JSONObject = JSONObject()) {
        _scope.launch(Dispatchers.Main) {
            ready.await()
            _transact.evaluate(
                """
              document.body.dispatchEvent(
                  new CustomEvent('${Event.NATIVE_EVENT.value}', {
                      detail: { name: '${type}', payload: $payload }
                  })
              )
          """
            ) { }
        }
    }

    /**
     * Incrementing the counter invalidates any `hide` still animating, so that `hide` will not set
     * the views INVISIBLE. If a hide was pending, its page animation is cancelled and the view is
     * revealed without animation. Otherwise, an already visible view returns early. Animation is
     * used only without a sheet, because the sheet presents the view itself.
     */
    suspend fun show(animate: Boolean = true) {
        withContext(Dispatchers.Main) {
            ready.await()
            val shouldRevealFromHide = hidePending
            hidePending = false
            transitionCount++
            val sheet = overlaySheet
            sheet?.keep(view())

            if (!shouldRevealFromHide && isShowing) return@withContext

            if (shouldRevealFromHide) _transact.view().animate().cancel()
            if (overlayContainer != null) {
                view().visibility = View.VISIBLE
                _transact.view().visibility = View.VISIBLE
            }
            view().bringToFront()
            Logger.debug(logTag, "Show -> animate: $animate")
            _transact.show(animate && sheet == null && !shouldRevealFromHide)
        }
    }

    /**
     * Records its generation and marks a hide pending. Without a sheet the page hides itself. With
     * a sheet and `animate` set, the sheet slides the view out, and the page is hidden without
     * animation afterwards.
     */
    suspend fun hide(animate: Boolean = true) {
        withContext(Dispatchers.Main) {
            ready.await()
            Logger.debug(logTag, "Hide -> animate: $animate")
            transitionCount++
            val generation = transitionCount
            hidePending = true
            val sheet = overlaySheet
            if (sheet == null) {
                _transact.hide(animate)
            } else if (animate) {
                sheet.slideOutWith(view())
            }

            // A newer show/hide started while this one was animating
            if (transitionCount != generation) return@withContext

            // Only the latest transition reaches this point. It makes both views invisible and
            // removes the loading overlay.
            hidePending = false
            if (sheet != null) _transact.hide(false)
            if (overlayContainer != null) {
                _transact.view().visibility = View.INVISIBLE
                view().visibility = View.INVISIBLE
            }
            dismissLoadingOverlay()
        }
    }

    /**
     * Null when there is no container or the container's parent is not a SheetContainer.
     */
    private val overlaySheet: SheetContainer?
        get() = overlayContainer?.parent as? SheetContainer

    /**
     * All four conditions must hold. A page mid-fade at alpha 0.5, or slid right with translationX
     * 40, counts as not showing. This reads `_transact`, so it is only valid after `ready`.
     */
    private val isShowing: Boolean
        get() {
            val pageView = _transact.view()
            return view().visibility == View.VISIBLE &&
                pageView.visibility == View.VISIBLE &&
                pageView.alpha == 1f &&
                pageView.translationX <= 0f
        }

    /**
     * Passes the injected browsers so the handler can work with pages beyond the main one.
     */
    internal suspend fun automationHandoff(data: JSONObject) {
        automation.handoff(data, browsers)
    }

    /**
     * Serves as the Logger sink. Each line becomes a DEBUG_LOG broadcast for this instance,
     * stamped with wall-clock milliseconds, plus the throwable's text when present.
     */
    private fun emitDebugLog(level: LogLevel, tag: String, msg: String, throwable: Throwable?) {
        val data = JSONObject().apply {
            put("level", level.name)
            put("tag", tag)
            put("message", msg)
            put("timestamp", System.currentTimeMillis())
            throwable?.let { put("error", it.toString()) }
        }
        sendBroadcast(context, "DEBUG_LOG", data.toString(), instanceId)
    }

    /**
     * Keeps the overlay on screen in a fixed rendered state but removes its close handler and
     * disposes the controller. After this, no timeout, handoff or second close can fire from the
     * loading flow.
     */
    internal fun freezeLoadingOverlay() {
        loadingView?.render(LoadingController.State(true))
        loadingView?.setOnCloseClick(null)
        loadingController?.dispose()
        loadingController = null
    }

    /**
     * Null data is sent as "{}". The broadcast type is the event's wire string.
     */
    internal fun broadcastEvent(event: Emitter.Event<JSONObject>) {
        val data = event.data ?: JSONObject()
        sendBroadcast(context, event.type, data.toString(), instanceId)
    }

    /**
     * Looks for a parent in order: the main browser view's parent, then the Activity's
     * TransactLayout, and otherwise throws. Each created browser is tracked for `destroy` and
     * watched for failures.
     */
    private fun createBrowser(): InterBrowser<*> {
        val parent = view().parent as? ViewGroup
            ?: (context as? Activity)?.findViewById<FrameLayout>(R.id.TransactLayout)
            ?: throw IllegalStateException("No parent ViewGroup for injected browser")
        val browser = createInjectedBrowser(parent)
        Logger.debug(logTag, "TrueAuth browser initialized")
        browsers.add(browser)
        watchBrowserOperationFailures(browser)
        return browser
    }

    /**
     * Every page this browser reports gets a failure watcher.
     */
    private fun watchBrowserOperationFailures(browser: InterBrowser<*>) {
        browser.on(BrowserEvent.page) { page ->
            watchPageOperationFailures(page.data as InterPage<*>)
        }
    }

    /**
     * `add` returns false for a handle already in the set, so a page reported more than once still
     * gets a single listener.
     */
    internal fun watchPageOperationFailures(page: InterPage<*>) {
        if (watchedPageHandles.add(page.handle())) {
            page.on(PageEvent.operationFailed) {
                Logger.error(logTag, "Page operation failed: ${it.data}")
            }
        }
    }

    /**
     * On Main, it records the status for `destroy` and freezes the overlay so the user cannot
     * start a second close. It then emits CLOSE with the reason, for example
     * `{"reason":"timeout"}`, which closes the flow and is broadcast to the host.
     */
    internal fun closeFromNativeLoader(status: String, reason: String?) {
        _scope.launch(Dispatchers.Main) {
            finishStatus = status
            freezeLoadingOverlay()
            emit(Event.CLOSE, JSONObject().put("reason", reason))
        }
    }

    /**
     * A detached overlay, or one on API 26 or later with animators disabled, is removed at once
     * instead of waiting on an animation.
     */
    internal fun runLoadingHandoff() {
        val overlay = loadingView ?: return
        if (overlay.parent == null) {
            dismissLoadingOverlay()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            dismissLoadingOverlay()
        } else {
            // Slide the browser view up while the loading overlay fades out
            val browserView = view()
            // 10dp converted to pixels; at a density of 3 this is 30px. The browser starts that
            // far down and eases to 0 over 400 ms while the overlay fades to transparent.
            val offset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                context.resources.displayMetrics
            )
            val interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
            browserView.translationY = offset
            browserView.animate().translationY(0f).setDuration(400L).setInterpolator(interpolator)
            // Making the overlay non-clickable during the fade lets touches reach the browser
            // beneath it. When the fade ends, `dismissLoadingOverlay` detaches the overlay and
            // resets translationY.
            overlay.isClickable = false
            overlay.animate().alpha(0f).setDuration(400L).setInterpolator(interpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        dismissLoadingOverlay()
                    }
                })
        }
    }

    /**
     * Called from both page start and the controller's reveal decision, and the flag lets only the
     * first call run. Bandwidth values are logged as null when there is no active network.
     */
    internal fun probeNetworkQuality() {
        if (networkProbeStarted) return
        networkProbeStarted = true
        _scope.launch(Dispatchers.Main) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
            Logger.debug(
                logTag,
                "Network quality: down=${capabilities?.linkDownstreamBandwidthKbps} " +
                    "up=${capabilities?.linkUpstreamBandwidthKbps}"
            )
        }
    }

    /**
     * Each handler does one of three things: it rebroadcasts the event to the host app with this
     * instance's id, it only logs, or it drives this instance's views and page.
     */
    private suspend fun setupEvents() {
        on(Event.UPDATE_URL) {
            Logger.debug(logTag, "URL updated")
        }

        on(Event.AUTOMATION_HANDOFF) { event ->
            automationHandoff(event.data ?: JSONObject())
        }

        on(Event.USER_AUTHENTICATED) {
            Logger.debug(logTag, "User authenticated")
        }

        on(Event.EVALUATE_RESPONSE) { broadcastEvent(it) }

        on(Event.NETWORK_RESPONSE) { broadcastEvent(it) }

        on(Event.NATIVE_NAVIGATE_FINISHED) { broadcastEvent(it) }

        // A native network response is sent back into the page as an sdk-network-response event.
        on(Event.NATIVE_NETWORK_RESPONSE) {
            dispatchEvent(Event.NETWORK_RESPONSE.value, it.data ?: JSONObject())
        }

        // While paused, show requests from the page are dropped. NATIVE_HIDE is still honoured.
        on(Event.NATIVE_SHOW) {
            if (isPaused) {
                Logger.debug(logTag, "Ignoring show-view while paused")
            } else {
                show(true)
            }
        }

        on(Event.NATIVE_HIDE) {
            hide(true)
        }

        on(Event.UPDATE_DOM_STATE) {
            Logger.debug(logTag, "DOM state updated")
        }

        on(Event.RR_WEB) { }

        on(Event.INTERNAL_INTERCEPTED_REQUEST) {
            Logger.debug(logTag, "Intercepted request")
        }

        on(Event.INTERNAL_LOG) {
            Logger.debug(logTag, it.data?.optString("message").orEmpty())
        }

        on(Event.STORAGE_RESPONSE) {
            Logger.debug(logTag, "Storage response received")
            dispatchEvent(Event.STORAGE_RESPONSE.value, it.data ?: JSONObject())
        }

        on(Event.INTERACTION) { broadcastEvent(it) }

        on(Event.SDK_ERROR) {
            Logger.error(logTag, "SDK error: ${it.data}")
        }

        // The page's cleanup request removes the loading overlay immediately, without the handoff
        // animation.
        on(Event.CLEANUP_APPLICATION) {
            dismissLoadingOverlay()
        }

        on(Event.PAUSE_REQUEST) { }

        on(Event.INITIALIZED) { InitializedHandler(this)(it) }

        on(Event.CLOSE) { broadcastEvent(it) }

        on(Event.FINISH) { broadcastEvent(it) }

        on(Event.OPEN_URL) { broadcastEvent(it) }

        on(Event.DATA_REQUEST) { broadcastEvent(it) }

        on(Event.LAUNCH) { broadcastEvent(it) }

        // The data is parsed only to format the log line. The event is then forwarded unchanged.
        on(Event.TASK_STATUS_UPDATE) {
            val data = it.data ?: JSONObject()
            Logger.debug(logTag, "Task status: ${_taskUpdateJson.parseToJsonElement(data.toString())}")
            broadcastEvent(it)
        }

        on(Event.AUTH_STATUS_UPDATE) { broadcastEvent(it) }
    }

    /**
     * Process-wide start and stop become FOREGROUND and BACKGROUND events in the page. This runs
     * on Main inside the init launch, and the observer is saved for `destroy`.
     */
    private suspend fun setupLifecycle() {
        val observer = TransactLifecycleObserver(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }

    /**
     * The order matters: the page is created, the overlay is built and moved into the container,
     * the token script is installed, `ready` completes, then injection, bridge and listeners are
     * set up before navigation starts.
     */
    private suspend fun setupTransactView(config: Config, show: Boolean) {
        runCatching { WebViewCompat.getCurrentWebViewPackage(context) }
            .onSuccess { tracer.setWebViewInfo(it?.packageName, it?.versionName) }
            .onFailure { Logger.warn(logTag, "Could not read WebView package info", it) }
        val applicationContext = context.applicationContext
        tracer.setNetworkLinkSource {
            val connectivity = applicationContext.getSystemService(ConnectivityManager::class.java)
            connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        }
        // A CUSTOM environment uses the configured URL. Any other environment uses its built-in
        // URL. The page loads `<url>/initialize/<token>`.
        val environmentUrl = if (Config.Environment.CUSTOM == config.environment) {
            config.environmentURL
        } else {
            config.environment.url
        }
        val url = "$environmentUrl/initialize/${config.token(context)}"
        // JSON encoding turns the token into a quoted JavaScript string literal. A null origin
        // would encode as the `null` literal.
        val publicToken = Json.encodeToString(String.serializer(), config.resolvedPublicToken())
        val environmentOrigin = Json.encodeToString(
            String.serializer().nullable,
            environmentUrl
        )

        val webView = TransactWebView(this)
        // The page is created around the TransactWebView factory.
        _transact = browser.newPage { webView } as Page
        // The overlay is built before the container move below, so it can be placed in the
        // container.
        setupLoadingOverlay(shouldShowLoadingSurface(config, ownsPresentation))
        // In the container path, the browser view is moved into the container at full size and
        // kept INVISIBLE until `show`. The overlay is added after it, so it sits on top.
        overlayContainer?.let { container ->
            webView.visibility = View.INVISIBLE

            // Move the browser view into the overlay container
            val browserView = browser.view()
            (browserView.parent as? ViewGroup)?.removeView(browserView)
            container.addView(browserView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            browserView.visibility = View.INVISIBLE

            loadingView?.let { overlayView ->
                (overlayView.parent as? ViewGroup)?.removeView(overlayView)
                container.addView(overlayView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
        }

        // Where document-start scripts are supported, the token is set only for pages from the
        // environment origin. Otherwise a user script checks the origin itself before setting it.
        val publicTokenScript = "window.__TRANSACT_PUBLIC_TOKEN__ = $publicToken"
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                publicTokenScript,
                setOf(environmentUrl),
            )
        } else {
            _transact.addUserScript(
                """
              if (window.location.origin === $environmentOrigin) {
                window.__TRANSACT_PUBLIC_TOKEN__ = $publicToken;
              }
              """.trimIndent()
            )
        }
        // From this point, waiting `dispatchEvent`, `show` and `hide` calls proceed.
        ready.complete(Unit)

        Logger.debug(logTag, "Transact view ready: $environmentUrl")

        // Pages that need another browser get one from `createBrowser`.
        _muppet.inject(_transact) { createBrowser() }

        watchPageOperationFailures(_transact)
        watchBrowserOperationFailures(browser)

        val page = _transact
        // The bridge is exposed before `goto`, so it already exists when the page loads.
        page.exposeObject("TransactEvents", _events)
        page.on(PageEvent.started) {
            Logger.debug(logTag, "Page started: ${config.environment}")
            probeNetworkQuality()
        }
        page.on(PageEvent.finished) {
            onPageFinished()
        }
        page.on(PageEvent.visible) {
            Logger.debug(logTag, "Page visible")
        }
        // A navigation error closes the flow with status "error" and reason "navigation-error".
        page.on(PageEvent.error) {
            closeFromNativeLoader("error", Error.NAVIGATION_ERROR.value)
        }
        page.goto(url)

        revealOnFirstPaint(webView, show)
    }

    /**
     * The visual state callback fires once the WebView has drawn the current content, so the
     * reveal avoids a blank frame. Without the feature it reveals immediately. The first paint is
     * reported to the loading flow; the page is revealed only when `showOnPaint` is set, unanimated
     * and not while paused.
     */
    private fun revealOnFirstPaint(webView: TransactWebView, showOnPaint: Boolean) {
        val reveal: () -> Unit = {
            onFramePresented()
            if (showOnPaint) {
                _scope.launch(Dispatchers.Main) {
                    if (!isPaused) show(false)
                }
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            WebViewCompat.postVisualStateCallback(webView, 0L) { reveal() }
        } else {
            reveal()
        }
    }

    /**
     * The controller is always created, but a view exists only when an overlay is requested.
     * Without one, the controller's callbacks still run and `render` has no target. The fourth
     * argument is 1500 ms only when an overlay is shown, and null otherwise.
     */
    private fun setupLoadingOverlay(showOverlay: Boolean) {
        val loadingDark = darkSurface
        val overlay = if (!showOverlay) {
            null
        } else {
            TransactLoadingView(context, loadingDark).apply {
                // A high Z keeps the overlay drawn above sibling views. A null outline provider
                // removes its elevation shadow.
                translationZ = 1000f
                outlineProvider = null
            }
        }
        val controller = LoadingController(
            LoadingController.Clock { SystemClock.elapsedRealtime() },
            HandlerScheduler(),
            timingRecorder.presentTimeMs,
            if (showOverlay) LoadingController.DEFAULT_REVEAL_DELAY_MS else null,
            LoadingController.DEFAULT_INIT_TIMEOUT_MS,
        )

        controller.onRevealDecision = { probeNetworkQuality() }
        controller.onStateChange = { state -> overlay?.render(state) }
        // Freezes the overlay, then sends DISMISS to this instance through the same broadcast path
        // the host app uses.
        controller.onCloseRequested = {
            freezeLoadingOverlay()
            close(context, instanceId)
        }
        controller.onTimeout = { closeFromNativeLoader("error", "timeout") }
        controller.onHandoff = { runLoadingHandoff() }

        overlay?.setOnCloseClick { controller.onCloseTapped() }
        this.loadingView = overlay
        this.loadingController = controller
        // Started only after every callback is wired, so no early state change or timeout is
        // missed.
        controller.start()
    }
}
