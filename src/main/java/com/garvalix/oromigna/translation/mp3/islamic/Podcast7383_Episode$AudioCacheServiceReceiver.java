/*
 * Receives AudioCacheService broadcasts for the episode activity and reflects them in its status
 * text, download progress bar and options menu items. Apart from LOADED, each branch first
 * compares the broadcast's file URI with episode.getCurrentFile() and ignores every other file, so
 * only the shown track is touched. A DOWNLOADED or ALREADY_IN_CACHE broadcast carrying the
 * autoplay flag also starts playback through the activity's static helpers. The activity creates
 * and registers this receiver in onStart and unregisters it in onStop, so it only acts while the
 * activity is started.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast7383_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and menu this receiver updates; every call goes through its
     * package-private members or static helpers.
     */
    final Podcast7383_Episode episode;

    public Podcast7383_Episode$AudioCacheServiceReceiver(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A LOADED broadcast matters only when it names CACHE_FILENAME, the file the activity
        // saves the cache to in onStop; loads of any other file are ignored.
        if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILENAME");
            if (filename != null && filename.equals(Podcast7383_Episode.CACHE_FILENAME)) {
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            // getCurrentFile() returns "" when no track is loaded, so the length check keeps an
            // empty URI from matching that empty value.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // refresh the download menu items
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // The download is finished, so the progress bar is hidden before the menu items
                // are recomputed from the new cached state.
                Podcast7383_Episode.hideDownloadProgress(episode);
                episode.updateDownloadMenuItems();

                // The flag defaults to false, so a broadcast without it just marks the file as
                // downloaded.
                boolean autoplay = intent.getBooleanExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false);
                if (autoplay) {
                    // the download was requested with autoplay: play the downloaded file.

                    Intent playIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY", null, episode, AudioService.class);
                    // The PLAY intent carries the shown trackIndex and player type 2, the same
                    // extras startPlayback sends, so AudioService plays this activity's track.
                    Podcast7383_Episode.showCacheStatus(episode, CacheStatus.PLAYING);
                    // saveItemStatus stores the player position along with PLAYING when
                    // AudioService is bound, and only the status otherwise.
                    Podcast7383_Episode.saveItemStatus(episode, fromUri, CacheStatus.PLAYING);

                    playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", episode.trackIndex);
                    playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);
                    Podcast7383_Episode.sendPlaybackIntent(episode, playIntent);
                } else {
                    // no autoplay: just mark the file as downloaded.

                    Podcast7383_Episode.showCacheStatus(episode, CacheStatus.DOWNLOADED);
                    // Storing DOWNLOADED in the cache lets loadTrack and the menus show the file
                    // as downloaded after the activity is reopened.
                    Podcast7383_Episode.saveItemStatus(episode, fromUri, CacheStatus.DOWNLOADED);
                }
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                // The deleted message is shown at once and ClearStatusRunnable is posted on the
                // activity's handler to run 4500 ms later.
                episode.setStatusMessage(context.getString(R.string.status_deleted));

                if (episode.handler != null) {
                    episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
                }

                // The toast is shown in addition to the status text, using the activity as its
                // context.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                Podcast7383_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR".equals(action)) {
            // Unlike the other cache broadcasts, ERROR carries the file URI in the FILE extra
            // rather than FROM_URI.
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILE");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                String msg = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE");
                // A non-empty message is shown through the error_message format string, e.g. a
                // message "timeout" fills its placeholder; without one the generic ERROR status
                // text is shown.
                if (msg != null && msg.length() > 0) {
                    episode.setStatusMessage(context.getString(R.string.error_message, msg));
                } else {
                    Podcast7383_Episode.showCacheStatus(episode, CacheStatus.ERROR);
                }
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String fileName = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILE");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())) {
                String s = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must be the exact name of a CacheStatus constant, since
                    // valueOf throws IllegalArgumentException for any other string.
                    CacheStatus status = CacheStatus.valueOf(s);
                    Podcast7383_Episode.showCacheStatus(episode, status);
                    episode.updateDownloadMenuItems();
                }
            }
        }
    }
}
