/*
 * Function object that removes one ContextWrapper layer from a Context.
 */
package financial.atomic.service

import android.content.Context
import android.content.ContextWrapper

internal object UnwrapBaseContext : (Context) -> Context? {
    override operator fun invoke(context: Context): Context? {
        // A context that is not a wrapper gives null, and only a single level is removed.
        return (context as? ContextWrapper)?.baseContext
    }
}
