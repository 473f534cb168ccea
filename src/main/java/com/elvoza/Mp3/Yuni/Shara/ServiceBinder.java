/*
 * Lets a bound client get back the service object that created the binder.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service hands its bound clients: they get the service from serviceReference. */
class ServiceBinder<T> extends Binder {
    /**
     * A weak reference, so a client that holds the binder does not keep the service alive; get()
     * returns null once the service is gone.
     */
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
