package com.fenrelin.relaxingpiano;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind; hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
