/*
 * A connection that receives this binder can cast it and call getService to reach the wrapped
 * transact service directly.
 */
package financial.atomic.binding;

import android.os.Binder;

import financial.atomic.transact.service.TransactService;

import org.jetbrains.annotations.NotNull;

public final class ServiceBinder extends Binder {

    public final TransactService service;

    public ServiceBinder(TransactService service) {
        this.service = service;
    }

    public final @NotNull TransactService getService() {
        return service;
    }
}
