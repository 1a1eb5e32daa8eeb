package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog when there is no item to read (the
 * dialog came back without one) and says so.
 */
class NoTrackInfoRunnable implements Runnable {
	private final Podcast7383 podcast;

	NoTrackInfoRunnable(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		// Removing rather than dismissing drops the dialog, so it is built anew the next time.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
