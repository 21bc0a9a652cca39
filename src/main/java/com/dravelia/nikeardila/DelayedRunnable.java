package com.dravelia.nikeardila;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that repeats on the main thread every delayMillis while running is true. The caller posts
 * runnable on handler and sets running; clearing running and removing the callbacks stops it.
 */
public class DelayedRunnable {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long delayMillis;
    public final Runnable runnable;
    public boolean running;

    /**
     * Repeats the task every half second.
     */
    public DelayedRunnable(final Runnable task) {
        this(task, 500);
    }

    public DelayedRunnable(final Runnable task, long delayMillis) {
        this.delayMillis = delayMillis;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, DelayedRunnable.this.delayMillis);
                }
            }
        };
    }
}
