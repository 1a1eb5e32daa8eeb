package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.SeekBar;

/**
 * Seek bar listener of the episode activity. A seek made by the user moves AudioService when it
 * is prepared on the shown track, stores the position in the cache and updates the time label;
 * changes made by the code are ignored.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast7383_Episode episode;

    public SeekBarChangeListener(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by the code, such as ProgressRunnable's refresh, must not seek the player
        // or rewrite the stored position.
        if (!fromUser) {
            return;
        }
        Playlist playlist = episode.playlist;
        AudioItem item = playlist == null ? null : playlist.getItem(episode.trackIndex);

        AudioService audioService = episode.audioService;
        // The player moves only when it is prepared on this screen's track. Otherwise only the
        // stored position and the label change.
        if (audioService != null && playlist != null &&
                playlist.contains(audioService.getPlaylistId()) &&
                audioService.getTrackIndex() == episode.trackIndex &&
                audioService.isPrepared()) {
            audioService.seekTo(progress);
        }

        // The position is kept in the cache so a later start resumes from it.
        if (episode.audioCacheService != null && item != null) {
            // The value stored under the file URL is the bar's progress, the same unit passed to
            // seekTo.
            episode.audioCacheService.setItemValue(item.getFileUrl(), progress);
        }

        episode.setCurrentTimeText(TimeFormatter.formatPosition(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
