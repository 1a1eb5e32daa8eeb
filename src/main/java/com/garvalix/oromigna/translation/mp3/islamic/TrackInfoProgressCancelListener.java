package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.DialogInterface;

/**
 * Stops reading track info when the user cancels the "getting track info" dialog, and drops the
 * dialog so that the next "Track info" prepares it, which starts a new read.
 */
class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast7383 podcast;

	TrackInfoProgressCancelListener(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (podcast.trackInfoTask != null) {
			// cancel(true) interrupts the worker, and the field is cleared so the next read starts
			// a new task.
			podcast.trackInfoTask.cancel(true);
			podcast.trackInfoTask = null;
		}
		// Cleared so no item stays waiting from the cancelled read.
		podcast.pendingTrackInfoItem = null;
		podcast.removeDialog(3);
	}
}
