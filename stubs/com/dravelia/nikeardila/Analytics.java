package com.dravelia.nikeardila;

import android.util.Log;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: events only go to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String detail) {
        Log.d(TAG, category + " / " + action + " / " + detail);
    }
}
