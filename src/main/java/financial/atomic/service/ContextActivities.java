/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper base contexts until one is an
 * Activity.
 */
package financial.atomic.service;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Iterator;

import kotlin.sequences.SequencesKt;

public abstract class ContextActivities {

    /**
     * Walks the chain of base contexts and returns the first {@link Activity}, or null if none.
     */
    public static final Activity activity(Context context) {
        // The sequence ends at a non-wrapper context or a null base context, because
        // generateSequence stops on null; an Activity is returned at once, and a plain application
        // context yields null.
        Iterator<Context> iterator = SequencesKt.generateSequence(context,
                current -> current instanceof ContextWrapper ? ((ContextWrapper) current).getBaseContext() : null)
                .iterator();
        while (iterator.hasNext()) {
            Context current = iterator.next();
            if (current instanceof Activity) {
                return (Activity) current;
            }
        }
        return null;
    }
}
