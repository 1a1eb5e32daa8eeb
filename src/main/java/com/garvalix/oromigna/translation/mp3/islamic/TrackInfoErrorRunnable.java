package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and tells the user the item's track
 * info could not be read.
 */
class TrackInfoErrorRunnable implements Runnable {
	private final Podcast7383 podcast;
	private final AudioItem audioItem;

	TrackInfoErrorRunnable(Podcast7383 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first, so the toast is never left behind a spinning dialog.
		podcast.removeDialog(3);
		// A null item or empty title falls back to the file name; with no item the message names
		// an empty string.
		String title = (audioItem != null) ? (audioItem.getTitle()) : (null);
		if ((title == null) || (title.length() == 0)) {
			title = (audioItem != null) ? (audioItem.getFileName()) : ("");
		}
		Toast.makeText(podcast, podcast.getString(R.string.unable_to_read_track_info, title), Toast.LENGTH_LONG).show();
	}
}
