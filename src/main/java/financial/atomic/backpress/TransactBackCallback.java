package financial.atomic.backpress;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherOwner;

import financial.atomic.transact.TransactSession;

/**
 * Offers back presses to the transact session first.
 *
 * <ul>
 *   <li>If the session consumes the event, ignore</li>
 *   <li>If it does not consume it, disable this callback temporarily and re-dispatch to the
 *       owner's dispatcher so the remaining callbacks or the default handling run.</li>
 * </ul>
 */
public final class TransactBackCallback extends androidx.activity.OnBackPressedCallback {

    public final TransactSession transact;
    public final androidx.activity.OnBackPressedDispatcherOwner owner;

    public TransactBackCallback(
            TransactSession transact,
            androidx.activity.OnBackPressedDispatcherOwner owner
    ) {
        super(true);
        this.transact = transact;
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        if (!transact.deliverBackPress()) {
            // Disabled before re-dispatching so the dispatcher skips this callback; otherwise it
            // would be called again and recurse on the same press.
            this.setEnabled(false);
            owner.getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled so the session is offered the next back press too.
            this.setEnabled(true);
        }
    }
}
