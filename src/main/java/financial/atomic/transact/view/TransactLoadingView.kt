/*
 * Returns a new context that forces light or dark night mode, while the caller's configuration
 * stays unchanged.
 */
package financial.atomic.transact.view

import android.content.Context
import android.content.res.Configuration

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
