/*
 * Keeps the transact service binding in ServiceBinding's static fields. A connection stores the
 * service, sets the bound flag and runs any pending callback once. A disconnection clears the
 * service and flag.
 */
package financial.atomic.binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import financial.atomic.transact.service.TransactService;

import kotlin.jvm.functions.Function1;

public final class ServiceConnector implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        var serviceBinder = binder instanceof ServiceBinder b ? b : null;
        // Binders of any other type are ignored, and the shared state is left untouched.
        if (serviceBinder == null) return;

        ServiceBinding.service = serviceBinder.getService();
        ServiceBinding.bound = true;

        Function1 callback;
        TransactService service;
        if ((callback = ServiceBinding.callback) != null &&
                (service = ServiceBinding.service) != null) {
            callback.invoke(service);
            ServiceBinding.callback = null; // one-shot
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The pending callback is not cleared here, so it still fires on the next connection.
        ServiceBinding.service = null;
        ServiceBinding.bound = false;
    }
}
