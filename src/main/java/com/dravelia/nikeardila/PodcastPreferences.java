package com.dravelia.nikeardila;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast settings, kept in their own preferences file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dravelia.nikeardila.PodcastPreferences", Context.MODE_PRIVATE);
        return StreamType.valueOf(prefs.getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
