/*
 * Wraps a service in a generic local binder, so a client in the same process can cast what
 * onServiceConnected gives it and reach the service object directly.
 */
package com.elvenix.TamerAshour;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A client reads the
 * service through serviceRef. The reference is weak, so that a binder held by a client does not
 * keep a destroyed service alive; it may then yield null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
