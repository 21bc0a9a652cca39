package com.dravelia.nikeardila;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads and leaves the ad slot
 * empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load an ad into the slot; the slot stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads shown; nothing is shown.
     */
    public static void refresh() {
    }
}
