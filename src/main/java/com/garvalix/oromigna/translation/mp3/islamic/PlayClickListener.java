package com.garvalix.oromigna.translation.mp3.islamic;

import android.view.View;

/**
 * Play button (and buttons area while stopped or paused) of the episode activity: plays the shown
 * track in the play mode from the preferences.
 */
public class PlayClickListener implements View.OnClickListener {
    private final Podcast7383_Episode episode;

    public PlayClickListener(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onClick(View v) {
        // The PAUSED status that pausePlayback stored for the file gives way to the player's state.
        AudioCacheService cache = episode.audioCacheService;
        String file = episode.getCurrentFile();
        if (cache != null && cache.getStatus(file) == CacheStatus.PAUSED) {
            // A cached file goes back to DOWNLOADED and any other to NONE, so PAUSED does not
            // outlast the resumed playback.
            cache.setStatus(file, cache.isCached(file) ? CacheStatus.DOWNLOADED : CacheStatus.NONE);
        }
        Podcast7383_Episode.playWithMode(episode, episode.playerMode);
    }
}
