package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.SeekBar;

/**
 * Lifecycle hooks of the episode and preferences screens; all but leaveActivity do nothing.
 */
final class PlaybackController {

    private PlaybackController() {
    }

    static void initialize(Podcast7383_Episode episode) {
    }

    static void activate(Podcast7383_Episode episode) {
    }

    static void resume(Podcast7383_Episode episode) {
    }

    static void suspend(Podcast7383_Episode episode) {
    }

    static void pauseUpdates() {
    }

    static void stop() {
    }

    static void release(Podcast7383_Episode episode) {
    }

    /**
     * Releases the episode's playback controls before it finishes: the blinking ticker and the
     * seek bar refresh stop, and the seek bar no longer reaches AudioService.
     */
    static void leaveActivity(Podcast7383_Episode episode) {
        episode.stopProgressUpdates();
        // Without a seek bar only the updates need stopping.
        SeekBar seekBar = episode.getSeekBar();
        if (seekBar != null) {
            // A progress runnable already posted on the seek bar would otherwise still run after
            // the activity leaves.
            seekBar.removeCallbacks(episode.progressRunnable);
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

    static void onActivityStopped() {
    }
}
