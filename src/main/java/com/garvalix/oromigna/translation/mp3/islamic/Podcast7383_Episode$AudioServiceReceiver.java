/*
 * Receives AudioService broadcasts and keeps the episode activity's play buttons, seek bar, cached
 * position and loaded track in step with the player. STATE_CHANGED applies the new player state
 * only when it concerns the track the activity shows and otherwise resets the controls to a
 * stopped look. POSITION_CHANGED moves the seek bar and stores the position in the cache,
 * TRACK_CHANGED loads the new track, and ERROR shows the error status while the service is bound.
 * The activity registers it in onStart and unregisters it in onStop.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7383_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose controls are updated; package-private fields such as playlist, trackIndex and
     * seekBar are read directly.
     */
    final Podcast7383_Episode episode;

    public Podcast7383_Episode$AudioServiceReceiver(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED".equals(action)) {
            // get states, first
            String newState = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.STATE");
            // Player type 2 is the type this activity puts in its START and PLAY intents, so a
            // change from any other player type is treated as not about this track.
            int playerType = intent.getIntExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 0);
            AudioItem newItem = intent.getParcelableExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.CURRENT_ITEM");

            // An update is applied only if the playlist's current index is the shown track and the
            // item matches the playlist's current item.
            if (playerType != 2 || episode.playlist == null || newItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || (!newItem.isSameItem(episode.playlist.getCurrentItem()))) {
                // the state change is not about this track: reset the controls.
                episode.resetProgressDisplay();
                Podcast7383_Episode.showPlayButton(episode);
                episode.stopProgressUpdates();
            } else {
                // The STATE extra must name a PlayerState constant, since valueOf throws
                // IllegalArgumentException for any other string.
                Podcast7383_Episode.applyPlayerState(episode, PlayerState.valueOf(newState));

                if (PlayerState.valueOf(newState) == PlayerState.Playing) {
                    // Once playing, the goto-current-track menu item may need to appear or
                    // disappear.
                    episode.updateGotoCurrentTrackItem();
                }
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED".equals(action)) {
            String fileName = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILE");
            // isCurrentFile rejects null or empty names, so positions for an unnamed file never
            // move the seek bar.
            if (episode.isCurrentFile(fileName)) {
                int seekPos = intent.getIntExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPos);
                    episode.setCurrentTimeText(TimeFormatter.formatPosition(seekPos));
                }
                
                // update the seek position of the current AudioItem as soon as it changes
                if (episode.audioCacheService != null) {
                    // Storing the position in the cache lets restoreCachedPosition and
                    // updateSeekBar resume from it later.
                    episode.audioCacheService.setItemValue(fileName, seekPos);
                }
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED".equals(action)) {
            // The default -1 differs from any loaded index and reaches changeTrack, but loadTrack
            // ignores an index that has no playlist item.
            int newIndex = intent.getIntExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", -1);
            if (newIndex != episode.trackIndex) {
                Podcast7383_Episode.changeTrack(episode, newIndex);
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR".equals(action)) {
            // The error status is only shown while the activity holds a bound AudioService.
            if (episode.audioService != null) {
                Podcast7383_Episode.showCacheStatus(episode, CacheStatus.ERROR);
            }
        }
    }
}
