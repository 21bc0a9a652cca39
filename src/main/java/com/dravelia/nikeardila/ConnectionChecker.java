package com.dravelia.nikeardila;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It needs the application context, which
 * AudioCacheService hands over once with init(Context) when it is created.
 */
public final class ConnectionChecker {

    private static volatile Context appContext;

    private ConnectionChecker() {
    }

    /**
     * Keeps the application context of the given context for later checks.
     */
    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * True when the active network is connected. Before init has been called the state cannot be
     * read, and true is returned so that a download is tried and reports its own failure.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
