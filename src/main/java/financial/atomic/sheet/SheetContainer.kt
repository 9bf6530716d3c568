/*
 * Hosts a bottom sheet over a dimming scrim and drives its presentation from a single progress
 * value. Layout reads the window's system-bar, cutout and IME insets, clips them to this view's
 * area, and asks sheetFrame for the sheet's bounds. applyProgress then positions the sheet and
 * fades the scrim from that value. animateIn, animateOut and syncPresentation each start a
 * ValueAnimator from the current progress. While the view is attached, a pre-draw listener
 * re-checks the insets and, when enabled, child visibility every frame. Once animateOut has run,
 * the container swallows all touches and ignores later animateIn calls.
 */
package financial.atomic.sheet

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import financial.atomic.transact.R
import financial.atomic.transact.view.themedContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The sheet's host: a full-size container holding a dimming scrim and the
 * [sheet]. The sheet is laid out in a frame computed from the window insets
 * and slides up while the scrim fades in as it is presented. Touches are
 * consumed while anything is presented.
 */
@SuppressLint("ViewConstructor")
public class SheetContainer(
    context: Context,
    private val syncOnPreDraw: Boolean,
    private val cardAllowed: Boolean,
) : FrameLayout(context) {

    /**
     * Hidden from accessibility services; its alpha tracks progress directly, so it is fully clear
     * when nothing is presented.
     */
    private val scrim: View = View(context).apply {
        setBackgroundColor(0x52000000)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Starts fully transparent so nothing shows before the first presentation, and clips its
     * children to the outline from SheetOutlineProvider.
     */
    public val sheet: FrameLayout = FrameLayout(context).apply {
        alpha = 0f
        clipToOutline = true
        setOutlineProvider(SheetOutlineProvider(this@SheetContainer))
    }

    /** Corner radius of the sheet in px. */
    internal val cornerRadius: Float = resources.displayMetrics.density * 16f

    private var _progress = 0f
    /**
     * Set by animateOut and never cleared, so after an exit animateIn returns at once and
     * onInterceptTouchEvent takes every touch.
     */
    private var exiting = false

    /**
     * Runs before every frame while attached: requests a new layout only when the clipped insets
     * changed, optionally re-syncs presentation, and returns true so the frame is still drawn.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (updateInsets()) requestLayout()
        if (syncOnPreDraw) syncPresentation()
        true
    }
    /**
     * Kept to detect a switch between card and fullscreen modes from one layout to the next; the
     * outline provider reads its mode.
     */
    internal var lastFrame: SheetFrame? = null
        private set
    /**
     * Child being slid out; syncPresentation ignores it while it is still on screen and forgets it
     * once it is not.
     */
    private var presentedChild: View? = null
    /**
     * Last state reported to onPresentedChanged; syncPresentation does nothing unless this flips.
     */
    private var childOnScreen = false

    /**
     * Already clipped by windowOverlap; updateInsets compares new values against these to decide
     * whether layout must rerun.
     */
    private var bars: Insets = Insets.NONE
    private var imeBottom = 0
    private var animator: ValueAnimator? = null

    public var onPresentedChanged: ((Boolean) -> Unit)? = null

    /** The presentation fraction in `0..1`. */
    public val progress: Float get() = _progress

    /**
     * At 0 the sheet's top sits at the container's bottom edge, and at 1 it rests at its laid-out
     * position; with height 2000 and sheet.top 98, progress 0.5 gives translationY 951.
     */
    private fun applyProgress(value: Float) {
        _progress = value
        scrim.alpha = value
        sheet.translationY = (1f - value) * (height - sheet.top)
    }

    /**
     * Animates from the current progress rather than from an end value, so reversing mid-way
     * continues from where the sheet is; onEnd is attached only when given.
     */
    private fun startAnimation(target: Float, durationMs: Long, interpolator: TimeInterpolator, onEnd: (() -> Unit)?) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(_progress, target).apply {
            duration = durationMs
            this.interpolator = interpolator
            addUpdateListener { applyProgress(it.animatedValue as Float) }
            onEnd?.let { callback -> addListener(EndActionAnimatorListener(callback)) }
        }.also { it.start() }
    }

    /**
     * The sheet is added after the scrim so it draws above it. The insets listener returns
     * CONSUMED so children are not handed the insets, and only requests layout, because onLayout
     * reads the root insets itself.
     */
    init {
        addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, _ -> requestLayout(); WindowInsetsCompat.CONSUMED }
    }

    /**
     * Reads the window's system-bar and IME insets, reduces them to the part
     * that reaches into this view's area, and returns whether anything changed.
     */
    private fun updateInsets(): Boolean {
        val windowInsets = ViewCompat.getRootWindowInsets(this) ?: return false
        var left = 0
        var top = 0
        // Sums each ancestor's left and top to get this view's offset inside the root view, which
        // windowOverlap needs.
        var current: View? = this
        while (current != null) {
            left += current.left
            top += current.top
            current = current.parent as? View
        }
        val overlap = windowOverlap(
            rootWidth = rootView.width,
            rootHeight = rootView.height,
            offsetX = left,
            offsetY = top,
            coverageWidth = width,
            coverageHeight = height,
            bars = windowInsets.getInsets(SYSTEM_INSETS),
            imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
        )
        // Unchanged insets return false so the pre-draw listener does not request a layout every
        // frame.
        if (overlap.bars == bars && overlap.imeBottom == imeBottom) return false
        bars = overlap.bars
        imeBottom = overlap.imeBottom
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow, so the per-frame checks run only while
        // attached.
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        // Stops the animator from updating a view that has left the window.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Only the scrim is measured here. The sheet's size depends on the frame computed from the
     * insets, so it is measured in onLayout; both spec sizes are taken as-is whatever their mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        scrim.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Refreshes the cached insets first, since the insets listener only requests layout and
        // stores nothing.
        updateInsets()

        val widthPx = right - left
        val heightPx = bottom - top
        val frame = sheetFrame(
            width = widthPx,
            height = heightPx,
            safe = bars,
            imeBottom = imeBottom,
            density = resources.displayMetrics.density,
            cardAllowed = cardAllowed,
        )
        val previous = lastFrame
        val sameMode = previous != null && frame.isCard == previous.isCard
        lastFrame = frame
        if (!sameMode) {
            // The outline is rebuilt on the first layout and whenever the
            // sheet switches between card and fullscreen.
            sheet.invalidateOutline()
        }
        // In bleed mode the bottom padding keeps content above the bottom inset while the
        // background reaches the edge; EXACTLY specs force the sheet to the frame size.
        sheet.setPadding(0, 0, 0, frame.paddingBottom)
        sheet.measure(
            MeasureSpec.makeMeasureSpec(frame.right - frame.left, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(frame.bottom - frame.top, MeasureSpec.EXACTLY),
        )
        scrim.layout(0, 0, widthPx, heightPx)
        sheet.layout(frame.left, frame.top, frame.right, frame.bottom)
        // Reapplied because translationY depends on height and sheet.top, which this layout may
        // have changed.
        applyProgress(_progress)
    }

    /** Tints the sheet's background for the [dark] or light scheme. */
    public fun setSurfaceDark(dark: Boolean) {
        // Resolving through a context themed for the requested scheme makes the same resource
        // yield its dark or light variant.
        sheet.setBackgroundColor(ContextCompat.getColor(themedContext(context, dark), R.color.transact_loading_surface))
    }

    /**
     * Presents the sheet, sliding it up unless [animated] is false or
     * animations are disabled. Does nothing once the sheet is exiting.
     */
    public fun animateIn(animated: Boolean = true) {
        if (exiting) return
        sheet.alpha = 1f
        // Snaps straight to fully presented when animation is off; before API level O the system
        // animator setting is not checked.
        if (!animated || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ValueAnimator.areAnimatorsEnabled())) {
            animator?.cancel()
            applyProgress(1f)
            return
        }
        // Slide up into place once laid out.
        if (!isLaidOut || isLayoutRequested) {
            // Before the first layout, or with one pending, the height and frame are not final, so
            // a LayoutChangeListener on this container is registered instead of animating now.
            addOnLayoutChangeListener(LayoutChangeListener(this))
        } else if (!exiting) {
            startAnimation(1f, ENTER_DURATION_MS, ENTER_INTERPOLATOR, null)
        }
    }

    /**
     * Slides the sheet out, then runs [onEnd]. Runs [onEnd] at once when
     * nothing is presented or animations are disabled.
     */
    public fun animateOut(onEnd: () -> Unit) {
        // Set before anything else so touches are intercepted and animateIn is blocked for the
        // whole exit.
        exiting = true
        // At progress 0 nothing is shown, so onEnd runs immediately rather than after an empty
        // animation.
        if (_progress == 0f || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ValueAnimator.areAnimatorsEnabled())) {
            animator?.cancel()
            onEnd()
            return
        }
        startAnimation(0f, EXIT_DURATION_MS, EXIT_INTERPOLATOR, onEnd)
    }

    /**
     * Presents the sheet while any of its children other than the leaving
     * [presentedChild] is on screen, and reports changes to [onPresentedChanged].
     */
    internal fun syncPresentation() {
        // Once exiting, only animateOut's animation runs, so its onEnd is kept
        if (exiting) return
        // Once the leaving child is off screen it is no longer excluded, so it counts again if it
        // is shown later.
        val pending = presentedChild
        if (pending != null && !pending.isOnScreen) presentedChild = null
        val onScreen = sheet.hasChildOnScreen(presentedChild)
        // Returning when nothing changed keeps the repeated pre-draw calls from restarting the
        // animation every frame.
        if (onScreen == childOnScreen) return
        childOnScreen = onScreen

        // The sheet starts transparent until something is first presented.
        if (onScreen) sheet.alpha = 1f

        // The animation starts from the current progress, so presentation stays continuous.
        val target = if (onScreen) 1f else 0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            // With animations disabled, snap to the target.
            animator?.cancel()
            applyProgress(target)
        } else {
            startAnimation(
                target = target,
                durationMs = if (onScreen) ENTER_DURATION_MS else EXIT_DURATION_MS,
                interpolator = if (onScreen) ENTER_INTERPOLATOR else EXIT_INTERPOLATOR,
                onEnd = null,
            )
        }
        onPresentedChanged?.invoke(onScreen)
    }

    /**
     * Marks [child] as leaving, syncs the presentation, and suspends until a
     * started exit animation ends.
     */
    internal suspend fun slideOutWith(child: View) {
        // Marked before syncing, so presentation is decided as if the child were already gone.
        presentedChild = child
        syncPresentation()
        // Suspends only when an animator is running and no other child is on screen, meaning the
        // running animation is the exit; resumption is left to ContinuationAnimatorListener.
        // Otherwise it returns at once.
        animator?.takeIf { it.isStarted && !childOnScreen }
            ?.let { runningAnimator -> suspendCancellableCoroutine<Unit> { cont -> runningAnimator.addListener(ContinuationAnimatorListener(cont)) } }
    }

    /** Stops treating [child] as leaving. */
    internal fun keep(child: View) {
        // Compared by identity, so passing a child other than the one marked as leaving changes
        // nothing.
        if (presentedChild === child) presentedChild = null
    }

    /**
     * While exiting, every touch is taken from the children and handed to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = exiting || super.onInterceptTouchEvent(ev)

    /** Swallows touches while the sheet is presented at all, so they don't reach views below. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = _progress > 0f

    public companion object {
        /** Entrance duration. */
        public const val ENTER_DURATION_MS: Long = 300L

        /** Exit duration. */
        public const val EXIT_DURATION_MS: Long = 250L

        /**
         * The sheet is kept clear of both the system bars and the display cutout.
         */
        private val SYSTEM_INSETS: Int = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

        /** Entrance easing: fast start, gentle settle. */
        private val ENTER_INTERPOLATOR: PathInterpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)

        /** Exit easing: accelerates out. */
        private val EXIT_INTERPOLATOR: PathInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
    }
}
