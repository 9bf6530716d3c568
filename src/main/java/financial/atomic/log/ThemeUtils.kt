/*
 * Reads whether a context's configuration is in night mode, from the night bits of its uiMode.
 */
package financial.atomic.log

import android.content.Context
import android.content.res.Configuration

/** Theme queries on a [Context]'s current configuration. */
object ThemeUtils {

    /**
     * True when the context's configuration has the night-mode flag set. An undefined night mode
     * counts as not night.
     */
    fun isNightModeActive(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
