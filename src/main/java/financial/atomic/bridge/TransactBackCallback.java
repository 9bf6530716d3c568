/*
 * Gives an OverlaySession the first chance at each back press; an unconsumed press is re-sent
 * through the owner's dispatcher so other callbacks or the default action handle it.
 */
package financial.atomic.bridge;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;

import financial.atomic.transact.OverlaySession;

public final class TransactBackCallback extends OnBackPressedCallback {
    public final OverlaySession transact;
    public final OnBackPressedDispatcherOwner owner;

    public TransactBackCallback(OverlaySession transact, OnBackPressedDispatcherOwner owner) {
        super(true);
        this.transact = transact;
        this.owner = owner;

    }

    @Override
    public void handleOnBackPressed() {
        if (!transact.deliverBackPress()) {
            // Not consumed: forward to the dispatcher with this callback briefly disabled.
            setEnabled(false);
            owner.getOnBackPressedDispatcher().onBackPressed();
            // Re-enabling afterwards keeps later presses routed to the session first.
            setEnabled(true);
        }
    }
}
