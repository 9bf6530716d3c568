/*
 * Lets a TransactActivity consume back presses first, and otherwise re-sends the press through
 * that activity's dispatcher.
 */
package financial.atomic.callbacks;

import androidx.activity.OnBackPressedCallback;

import financial.atomic.transact.activity.TransactActivity;

public final class ActivityBackCallback extends OnBackPressedCallback {
    public final TransactActivity activity;


    public ActivityBackCallback(TransactActivity activity) {
        // Registered enabled, so it intercepts presses as soon as it is added.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (!activity.consumeBackPress()) {
            // Not consumed: forward to the dispatcher with this callback briefly disabled.
            setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    }

}
