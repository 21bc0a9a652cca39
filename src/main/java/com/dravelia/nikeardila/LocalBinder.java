package com.dravelia.nikeardila;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-process clients; it gives them the service itself. The reference is weak so
 * a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder extends Binder {

    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
