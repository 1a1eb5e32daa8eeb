package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.TextView;

/**
 * Clears the episode activity's status text some time after the cache receiver showed the
 * "deleted" message, unless another message has replaced it meanwhile.
 */
public class ClearStatusRunnable implements Runnable {
    private final Podcast7383_Episode$AudioCacheServiceReceiver receiver;

    public ClearStatusRunnable(Podcast7383_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Podcast7383_Episode episode = receiver.episode;
        TextView statusText = (TextView) episode.findViewById(R.id.status_text);
        // Only the "deleted" message is cleared; a status set after it stays. contentEquals
        // compares the shown text, which need not be a String.
        if (statusText != null &&
                episode.getString(R.string.status_deleted).contentEquals(statusText.getText())) {
            episode.setStatusMessage("");
        }
    }
}
