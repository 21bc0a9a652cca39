package com.dravelia.nikeardila;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and derives the control colours from them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or Resources.ID_NULL when it is not set.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return Resources.ID_NULL;
    }

    /**
     * The primary text colour of the given theme.
     */
    public static int getTextColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour of a theme attribute, black when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The text colour at alpha 0xdf, about 87% opaque.
     */
    public static int getActiveColor(int rgb) {
        return (0xdf << 24) | (rgb & 0x00ffffff);
    }

    /**
     * The text colour at half the active colour's alpha, so an inactive control stands apart.
     */
    public static int getInactiveColor(int rgb, int activeColor) {
        return ((Color.alpha(activeColor) / 2) << 24) | (rgb & 0x00ffffff);
    }
}
