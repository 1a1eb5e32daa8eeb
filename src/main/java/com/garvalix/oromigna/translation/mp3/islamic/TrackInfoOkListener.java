/*
 * Closes the track info dialog from its OK button: it clears the podcast's showing flag and
 * removes dialog 2, as the cancel listener does.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (its OK button).
 */
class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Podcast7383 podcast;

	TrackInfoOkListener(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
		podcast.removeDialog(2);
	}
}
