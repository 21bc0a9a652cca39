package com.dravelia.nikeardila;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, as a
 * ForegroundIntentService: requests run one at a time in onHandleIntent on its worker thread
 * (under the app's start in tests, the test host calls onHandleIntent). SET_DOWNLOADED marks KEY
 * as available and DOWNLOADED with path PATH in the map registered under AUDIO_CACHE_FILENAME, or
 * else in the map read from that file (a new one if there is no file), and saves it to the file.
 * The outcome is broadcast locally as SAVED, CANCELLED (the service was stopped before saving) or
 * ERROR, with all extras of the request.
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dravelia.nikeardila.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.dravelia.nikeardila.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.nikeardila.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    /**
     * A missing file name, key or path, an unreadable file or a failed write is an error.
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA.KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA.PATH);
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                map.setAvailable(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (destroyed) {
                    action = BROADCAST_CANCELLED;
                }
                else {
                    map.save(file);
                    action = BROADCAST_SAVED;
                }
            }
            catch (IOException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            result.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
