package com.dravelia.nikeardila;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under EXTRA FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, as an IntentService: requests run one at a time in onHandleIntent on
 * its worker thread (under the app's start in tests, the test host calls onHandleIntent). It is
 * started as a foreground service and stays in the foreground while requests are waiting. The
 * outcome is broadcast locally as SAVED, CANCELLED (the service was stopped before writing) or
 * ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dravelia.nikeardila.AudioCacheSaver.broadcast.ERROR";

    /** Requests started and not yet handled; the notification goes when none is left. */
    private int waiting;
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes to the foreground at once for each start, as a service started with
     * startForegroundService must.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            waiting++;
        }
        startForeground(R.id.audio_cache_saver_notification, createSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification shown while a cache file is written; AudioCacheUpdater shows it too.
     */
    static Notification createSavingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                save(intent);
            }
        }
        finally {
            boolean last;
            synchronized (this) {
                waiting--;
                last = waiting <= 0;
            }
            if (last) {
                stopForeground(true);
            }
        }
    }

    /**
     * A missing name, a name with no registered map, or a failed write is an error.
     */
    private void save(Intent intent) {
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
