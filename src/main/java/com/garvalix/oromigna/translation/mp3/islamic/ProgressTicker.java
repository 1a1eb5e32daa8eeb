package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer of the episode activity, posted by startProgressUpdates and removed by
 * stopProgressUpdates; running keeps it from being posted twice.
 */
public class ProgressTicker {
    /** Blink interval of the paused time label, in milliseconds. */
    private static final long TICK_INTERVAL = 500L;

    final Handler handler;
    final Runnable runnable;
    final long interval;
    /**
     * Cleared by the tick itself once playback is no longer paused.
     */
    boolean running;

    public ProgressTicker(Runnable runnable) {
        // Ticks run on the main thread because they change views.
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = runnable;
        this.interval = TICK_INTERVAL;
        this.running = false;
        // The tick re-posts itself through this ticker, so it needs to know it.
        if (runnable instanceof ProgressTickRunnable) {
            ((ProgressTickRunnable) runnable).ticker = this;
        }
    }
}
