package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when it is cancelled (back key).
 */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast7383 podcast;

	TrackInfoCancelListener(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Same steps as TrackInfoOkListener, so back and OK leave the same state. removeDialog
		// makes the next showDialog(2) create the dialog again.
		podcast.showingTrackInfo = false;
		podcast.removeDialog(2);
	}
}
