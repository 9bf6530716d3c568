/*
 * The native loading surface shown while the hosted page starts, and the helper that themes a
 * context for it. themedContext returns a new context that forces light or dark night mode, while
 * the caller's configuration stays unchanged. TransactLoadingView fills its parent with the
 * loading surface colour resolved through that context, shows a centred spinner and a Close
 * button, and is shown or hidden by render from the LoadingController's state.
 */
package financial.atomic.transact.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import financial.atomic.transact.R
import kotlin.math.roundToInt

internal fun themedContext(context: Context, dark: Boolean): Context {
    val config = Configuration(context.resources.configuration)
    // Keep only the UI mode type bits, then apply the requested night mode.
    val modeMask = Configuration.UI_MODE_TYPE_MASK
    // The mask drops the old night bits before the chosen ones are OR-ed in, so they never mix.
    val newMode = (config.uiMode and modeMask) or
        if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
    config.uiMode = newMode
    return context.createConfigurationContext(config)
}

/**
 * The native loading surface: a full-size, touch-consuming layer in the [dark] or light scheme
 * with a centred indeterminate spinner and a Close button at the top end. It starts hidden; the
 * owner drives it with [render] and wires the button with [setOnCloseClick].
 */
@SuppressLint("ViewConstructor")
internal class TransactLoadingView(context: Context, dark: Boolean) : FrameLayout(context) {

    private val spinner: ProgressBar
    private val closeButton: Button

    init {
        // The surface resource has a night variant, so resolving it through a context themed for
        // the requested scheme picks the matching colour.
        val surface = ContextCompat.getColor(themedContext(context, dark), R.color.transact_loading_surface)
        // Spinner and text take black or white, whichever contrasts with the surface.
        val onSurface = if (ColorUtils.calculateLuminance(surface) > 0.5) Color.BLACK else Color.WHITE
        val density = resources.displayMetrics.density
        setBackgroundColor(surface)
        // Clickable, so touches stop here and do not reach the page or the host views beneath.
        isClickable = true
        // Keeps the Close button clear of the system bars where the window reaches under them.
        fitsSystemWindows = true
        // Hidden until the controller reveals it.
        visibility = View.GONE

        spinner = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(onSurface)
        }
        addView(spinner, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        val padding = (16 * density).roundToInt()
        closeButton = Button(context).apply {
            setText(R.string.transact_loading_close)
            setTextColor(onSurface)
            // A text-only control: no button plate is drawn behind the label.
            background = null
            setPadding(padding, padding, padding, padding)
            minHeight = (48 * density).roundToInt()
        }
        addView(closeButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    /**
     * Shows the surface when [state] is visible and hides it otherwise. With [animate], a hidden
     * surface fades in; without it, a visible surface is set fully opaque at once.
     */
    fun render(state: LoadingController.State, animate: Boolean = false) {
        if (!state.visible) {
            visibility = View.GONE
            return
        }
        val wasHidden = visibility != View.VISIBLE
        visibility = View.VISIBLE
        if (!animate) {
            alpha = 1f
        } else if (wasHidden) {
            alpha = 0f
            animate().alpha(1f).setDuration(FADE_IN_MS)
        }
    }

    /** Runs [listener] when Close is tapped; null removes the handler. */
    fun setOnCloseClick(listener: (() -> Unit)?) {
        closeButton.setOnClickListener(listener?.let { action -> View.OnClickListener { action() } })
    }

    private companion object {
        /** Duration of the fade when the surface is revealed with animation. */
        const val FADE_IN_MS: Long = 200L
    }
}
