/*
 * Offers each back press to the transact activity first, and re-dispatches any press it does not
 * consume past this callback.
 */
package financial.atomic.activity;

import androidx.activity.OnBackPressedCallback;

import financial.atomic.transact.activity.TransactActivity;

public final class ActivityBackCallback extends OnBackPressedCallback {
    public final TransactActivity activity;

    public ActivityBackCallback(TransactActivity activity) {
        super(true);
        this.activity = activity;
    }
    
    @Override
    public void handleOnBackPressed() {
        if (!activity.consumeBackPress()) {
            // Disabling this callback during the re-dispatch makes the dispatcher skip it rather
            // than recurse. It is re-enabled for the next press.
            this.setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
            this.setEnabled(true);
        }
    }
}
