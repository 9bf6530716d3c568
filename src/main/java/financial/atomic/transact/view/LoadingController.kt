/*
 * Decides when a delayed loading splash becomes visible and reports how an SDK load ends, through
 * nullable callbacks. start arms an init-timeout timer and, when a reveal delay is set, a reveal
 * timer, both through the injected Scheduler. onInitialized, onPagePainted and onCloseTapped
 * cancel those timers and set private flags. Each timer body rechecks those flags before acting,
 * so a timer that still fires afterwards does nothing.
 */
package financial.atomic.transact.view

/**
 * State machine backing the SDK's loading UX.
 *
 * It owns no views; it only decides *what* to show when, via [onStateChange],
 * and tells the host through its callbacks when to hand off, time out or close.
 *
 * The splash only appears if the SDK is still loading after the reveal delay,
 * so a fast load produces no visible flash. Without a reveal delay the splash
 * is never revealed.
 */
internal class LoadingController(
    private val clock: Clock,
    private val scheduler: Scheduler,
    private val originMs: Long,
    private val revealDelayMs: Long? = DEFAULT_REVEAL_DELAY_MS,
    private val initTimeoutMs: Long = DEFAULT_INIT_TIMEOUT_MS,
) {

    data class State(
        val visible: Boolean = false,
    )

    /** Elapsed-time source. */
    fun interface Clock {
        fun elapsedMs(): Long
    }

    /** Cancellable delayed-task scheduler. */
    fun interface Scheduler {
        fun schedule(delayMs: Long, action: () -> Unit): Cancellable
    }

    fun interface Cancellable {
        fun cancel()
    }

    /**
     * Only the reveal timer changes this, to visible; nothing in the class sets it back.
     */
    var state: State = State()
        private set

    /** Fired only when [state] actually changes. */
    var onStateChange: ((State) -> Unit)? = null

    /** User tapped Close while the splash was showing. */
    var onCloseRequested: (() -> Unit)? = null

    /**
     * The SDK initialized. Argument is whether the loading UI had been
     * revealed at that instant.
     */
    var onHandoff: ((visible: Boolean) -> Unit)? = null

    /** The init timeout elapsed before the SDK initialized. */
    var onTimeout: (() -> Unit)? = null

    /**
     * The reveal-delay timer fired while the SDK was still loading and had not
     * painted; invoked with `true` right before the splash is revealed.
     */
    var onRevealDecision: ((reveal: Boolean) -> Unit)? = null

    /** True once the splash has been revealed. */
    var displayed: Boolean = false
        private set

    /**
     * Set only when the timeout fires before onInitialized.
     */
    var timedOut: Boolean = false
        private set

    /** True once [onInitialized] ran — i.e. the SDK finished loading. */
    private var loaded = false
    private var started = false
    private var revealed = false
    private var painted = false

    private var revealTask: Cancellable? = null
    private var timeoutTask: Cancellable? = null

    /** Time elapsed since the origin, captured when Close is tapped. */
    var preInitCloseElapsedMs: Long? = null
        private set

    /**
     * True only when the splash has been revealed and the SDK has not loaded
     * yet. Close is only acted on in this state.
     */
    val isShowing: Boolean get() = revealed && !loaded

    /** True while the SDK is still initializing (before first load). */
    val isLoading: Boolean get() = started && !loaded

    /** Begin the flow: starts the init timeout and, if set, the reveal delay. */
    fun start() {
        // Repeat calls are ignored and started is never cleared, so one controller runs one flow.
        if (started) return
        started = true
        // The body clears its own handle first, so a later cancelTimeout does not cancel a task
        // that already ran.
        timeoutTask = scheduler.schedule(initTimeoutMs) {
            timeoutTask = null
            if (!loaded && started) { timedOut = true; onTimeout?.invoke() }
        }
        if (revealDelayMs != null) {
            revealTask = scheduler.schedule(revealDelayMs) {
                revealTask = null
                // These flags are rechecked because the timer may still fire after a load or paint
                // that was meant to cancel it.
                if (!loaded && !painted && started) {
                    // Runs before the flags are set, so inside this callback isShowing and
                    // displayed are still false.
                    onRevealDecision?.invoke(true)
                    revealed = true
                    displayed = true
                    update(State(visible = true))
                }
            }
        }
    }

    /** Call when the SDK initializes. */
    fun onInitialized() {
        // onHandoff fires at most once.
        if (loaded) return
        loaded = true
        cancelTimeout()
        cancelReveal()
        // Passes true only if the reveal timer won the race against initialization.
        onHandoff?.invoke(revealed)
    }

    /** Call when the SDK has painted its own content — suppress any pending loading display. */
    fun onPagePainted() {
        // Painting only stops a pending reveal; once the splash is revealed, this call does
        // nothing.
        if (loaded || revealed || painted) return
        painted = true
        cancelReveal()
    }

    /** Call when the user taps Close. Only acts while the splash is showing. */
    fun onCloseTapped() {
        // Close does not set loaded, so isShowing stays true and a later onInitialized still fires
        // onHandoff(true).
        if (!isShowing) return
        cancelTimeout()
        cancelReveal()
        // For example, an origin of 1000 and a clock reading of 3500 give 2500.
        preInitCloseElapsedMs = clock.elapsedMs() - originMs
        onCloseRequested?.invoke()
    }

    /** Cancel any pending timers. */
    fun dispose() {
        // Only the timers are stopped; the flags and state keep their values.
        cancelTimeout()
        cancelReveal()
    }

    private fun cancelTimeout() {
        timeoutTask?.cancel(); timeoutTask = null
    }

    private fun cancelReveal() {
        revealTask?.cancel(); revealTask = null
    }

    private fun update(next: State) {
        // Skips equal states, so onStateChange fires once per real change.
        if (next == state) return
        state = next
        onStateChange?.invoke(next)
    }

    companion object {
        /**
         * With this default, the splash appears 1500 ms after start unless init or paint comes
         * first.
         */
        const val DEFAULT_REVEAL_DELAY_MS: Long = 1500L
        const val DEFAULT_INIT_TIMEOUT_MS: Long = 60000L
    }
}
