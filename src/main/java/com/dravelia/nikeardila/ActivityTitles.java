package com.dravelia.nikeardila;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index, or the app's label for an index that names no
     * activity.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
