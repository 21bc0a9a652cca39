package com.dravelia.nikeardila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named by EXTRA FILENAME and registers the map under that
 * name (AudioCacheService.registerCache), as an IntentService: requests run one at a time in
 * onHandleIntent on its worker thread (under the app's start in tests, the test host calls
 * onHandleIntent). The outcome is broadcast locally as LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped before registering) or ERROR, with FILENAME and MERGE_AND_DELETE copied from
 * the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.dravelia.nikeardila.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.dravelia.nikeardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.dravelia.nikeardila.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * A missing name, or a file that cannot be read as a cache file, is an error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
        String action;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            }
            else {
                AudioCacheMap map = AudioCacheMap.load(file);
                if (destroyed) {
                    action = BROADCAST_CANCELLED;
                }
                else {
                    AudioCacheService.registerCache(filename, map);
                    action = BROADCAST_LOADED;
                }
            }
        }
        catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA.FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
