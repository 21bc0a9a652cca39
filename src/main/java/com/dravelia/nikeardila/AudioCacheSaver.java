package com.dravelia.nikeardila;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under EXTRA FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, as a ForegroundIntentService: requests run one at a time in
 * onHandleIntent on its worker thread (under the app's start in tests, the test host calls
 * onHandleIntent). The outcome is broadcast locally as SAVED, CANCELLED (the service was stopped
 * before writing) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    private static final String BROADCAST_SAVED = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    /**
     * A missing name, a name with no registered map, or a failed write is an error.
     */
    @Override
    protected void handleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA.FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (destroyed) {
            action = BROADCAST_CANCELLED;
        }
        else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            }
            catch (IOException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
