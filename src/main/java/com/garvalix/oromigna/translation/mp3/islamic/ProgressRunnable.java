package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.SeekBar;

/**
 * While AudioService plays the shown track, refreshes the episode activity's seek bar and current
 * time label from the service once a second.
 */
public class ProgressRunnable implements Runnable {
    /** Refresh interval, in milliseconds. */
    private static final long INTERVAL = 1000L;

    private final Podcast7383_Episode episode;

    public ProgressRunnable(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void run() {
        SeekBar seekBar = episode.getSeekBar();
        if (seekBar == null) {
            return;
        }
        // Drops any other pending refresh, so repeated posts by updateSeekBar make one chain.
        seekBar.removeCallbacks(this);

        AudioService audioService = episode.audioService;
        Playlist playlist = episode.playlist;
        // Only the playlist and track this screen shows move the bar. Another track playing in the
        // service leaves the bar alone.
        boolean onCurrentTrack = audioService != null && playlist != null &&
            playlist.contains(audioService.getPlaylistId()) &&
            audioService.getTrackIndex() == episode.trackIndex;

        // When the track stops, pauses or changes, nothing is posted again, so the refresh chain
        // ends here.
        if (onCurrentTrack && audioService.isPrepared() && audioService.isPlaying()) {
            int duration = audioService.getDuration();
            // An unknown duration (0 or less) keeps the previous maximum.
            if (duration > 0) {
                seekBar.setMax(duration);
            }
            int position = audioService.getPosition();
            // A negative position is shown as 0 on both the bar and the label.
            if (position < 0) {
                position = 0;
            }
            seekBar.setProgress(position);
            episode.setCurrentTimeText(TimeFormatter.formatPosition(position));

            seekBar.postDelayed(this, INTERVAL);
        }
    }
}
