package com.garvalix.oromigna.translation.mp3.islamic;

import android.view.View;

/**
 * Pause button (and buttons area while playing) of the episode activity: pauses the shown track.
 */
public class PauseClickListener implements View.OnClickListener {
    /**
     * The listener keeps a reference to the activity for as long as the button holds it.
     */
    private final Podcast7383_Episode episode;

    public PauseClickListener(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onClick(View v) {
        episode.pausePlayback();
    }
}
