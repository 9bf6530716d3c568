/*
 * Records the bound TransactService in TransactServiceBinder's shared static fields when the
 * connection completes, then runs and clears any callback that was waiting for the service.
 * Disconnection clears the service and the bound flag but leaves pendingCallback as it is.
 */
package financial.atomic.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import financial.atomic.binding.ServiceBinder;
import financial.atomic.transact.service.TransactService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

public final class TransactServiceConnection implements ServiceConnection {
    
    @Override
    public void onServiceConnected(@Nullable ComponentName name, @Nullable IBinder service) {
        // A binder that is not a ServiceBinder, null included, is ignored and leaves all state
        // unchanged.
        ServiceBinder binder = (service instanceof ServiceBinder) ? (ServiceBinder) service : null;
        if (binder == null)
            return;
        TransactServiceBinder.boundService = binder.getService();
        TransactServiceBinder.bound = true;
        Function1<? super TransactService, Unit> cb;
        if ((cb = TransactServiceBinder.pendingCallback) != null) {
            TransactService svc;
            if ((svc = TransactServiceBinder.boundService) != null) {
                cb.invoke(svc);
                // Cleared only after invoking, so a callback that throws stays pending.
                TransactServiceBinder.pendingCallback = null;
            }
        }
    }

    @Override
    public void onServiceDisconnected(@Nullable ComponentName name) {
        TransactServiceBinder.boundService = null;
        TransactServiceBinder.bound = false;
    }
}
