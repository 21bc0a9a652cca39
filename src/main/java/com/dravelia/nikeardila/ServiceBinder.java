package com.dravelia.nikeardila;

import android.app.Service;

/**
 * The typed form of LocalBinder that the services return from onBind.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

    public ServiceBinder(T service) {
        super(service);
    }
}
