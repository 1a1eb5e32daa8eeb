package com.garvalix.oromigna.translation.mp3.islamic;

import android.view.View;
import android.widget.TextView;

/**
 * Tick of the episode activity's ProgressTicker: while AudioService is paused it blinks the
 * current time label and posts itself again; otherwise it shows the label and stops.
 */
public class ProgressTickRunnable implements Runnable {
    private final Podcast7383_Episode episode;

    /** Set by the ProgressTicker built around this tick. */
    ProgressTicker ticker;

    public ProgressTickRunnable(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void run() {
        // A tick still queued after the ticker stopped does nothing and is not posted again.
        if (ticker == null || !ticker.running) {
            return;
        }
        // The label is looked up on first use and kept on the activity for later ticks.
        if (episode.currentTimeText == null) {
            episode.currentTimeText = (TextView) episode.findViewById(R.id.time_current);
        }
        TextView label = episode.currentTimeText;

        boolean paused = episode.audioService != null && episode.audioService.isPaused();
        if (!paused) {
            // Playback went on or the service is gone: leave the label shown and stop ticking.
            ticker.running = false;
            if (label != null) {
                label.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (label != null) {
            // The label toggles between VISIBLE and INVISIBLE, never GONE, so it keeps its space
            // and the layout does not shift while blinking.
            label.setVisibility(label.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
        // Each post is one blink phase. At 500 ms the label is shown for half a second, then
        // hidden for half a second.
        ticker.handler.postDelayed(this, ticker.interval);
    }
}
