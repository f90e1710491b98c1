/*
 * Wraps a service object in a Binder so that a client binding within the same process can call
 * getService and use the service directly.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.os.Binder;

/**
 * Hands a client that binds a local service the service itself.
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
