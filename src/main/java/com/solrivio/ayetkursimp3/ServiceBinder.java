/*
 * Wraps one service instance, fixed at construction, so a client in the same process can cast the
 * binder it gets and call the service directly.
 */
package com.solrivio.ayetkursimp3;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client bound in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service) {

        this.service = service;
    }

    /** the service that returned this binder */
    public T getService() {

        return service;
    }
}
