package com.dravelia.nikeardila;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService started with startForegroundService that writes a cache file: it goes to the
 * foreground at once for each start and leaves it when no request is waiting. AudioCacheSaver
 * and AudioCacheUpdater handle their requests in handleIntent.
 */
abstract class ForegroundIntentService extends IntentService {

    private final int notificationId;
    /** Requests started and not yet handled; the notification goes when none is left. */
    private int waiting;
    /** Set by onDestroy, so a request still queued is reported as cancelled. */
    protected volatile boolean destroyed;

    ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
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
        startForeground(notificationId, createSavingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification shown while a cache file is written.
     */
    private static Notification createSavingNotification(Context context) {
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
    protected final void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                handleIntent(intent);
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

    /** Handles one request on the worker thread. */
    protected abstract void handleIntent(Intent intent);
}
