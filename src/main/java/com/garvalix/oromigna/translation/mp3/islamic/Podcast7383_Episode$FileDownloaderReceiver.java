/*
 * Receives FileDownloader broadcasts for the episode activity and shows download progress,
 * cancellation and errors for the track it displays. Each branch compares the broadcast's FROM_URI
 * with episode.getCurrentFile() and ignores other files. Progress updates the status text and,
 * when the total size is known, the download progress bar, and every handled branch ends by
 * recomputing the download menu items. The activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7383_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Activity whose status text, progress bar and menu items are updated.
     */
    final Podcast7383_Episode episode;

    public Podcast7383_Episode$FileDownloaderReceiver(Podcast7383_Episode activity) {
        this.episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            // getCurrentFile() returns "" without a loaded track, so the length check keeps an
            // empty URI from matching it.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                long progress = intent.getLongExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PROGRESS_BYTES", 0);
                long fileSize = intent.getLongExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TOTAL_BYTES", 0);
                // With no usable total size only the byte count is shown through
                // downloading_x_bytesize and the progress bar is left unchanged.
                if (fileSize <= 0) {
                    episode.setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                } else {
                    String msg = TimeFormatter.formatProgress(
                        context,
                        progress,
                        fileSize,
                        context.getString(R.string.downloading_x_of_y_bytesize));
                    episode.setStatusMessage(msg);

                    // Both byte counts go through toProgressValue so they fit the int range of
                    // ProgressBar; showDownloadProgress then hides the bar once current reaches
                    // max and shows it while current is smaller.
                    int current = TimeFormatter.toProgressValue(progress);
                    int max = TimeFormatter.toProgressValue(fileSize);

                    Podcast7383_Episode.showDownloadProgress(episode, current, max);
                }
                // Progress implies the file is queued or downloading, which changes which download
                // menu items are visible.
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                Podcast7383_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
                // The bar is hidden after a cancel so a partial value is not left on screen.
                Podcast7383_Episode.hideDownloadProgress(episode);
                episode.updateDownloadMenuItems();
            }
        } else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                String msg = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE");
                // A non-empty message fills the error_message format string; without one the
                // generic ERROR status text is used.
                if (msg != null && msg.length() > 0) {
                    episode.setStatusMessage(context.getString(R.string.error_message, msg));
                } else {
                    Podcast7383_Episode.showCacheStatus(episode, CacheStatus.ERROR);
                }
                Podcast7383_Episode.hideDownloadProgress(episode);
                episode.updateDownloadMenuItems();
            }
        }
    }
}
