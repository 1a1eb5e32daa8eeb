package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives an audio file's tags from AudioFileDescriptorTask or
 * AudioAssetDescriptorTask (on the UI thread) and shows them in the track info
 * dialog, or reports the error. Tags the file lacks come from the item.
 * StreamTrackInfoListener extends it to share show and onError.
 */
class FileTrackInfoListener {
	final Podcast7383 podcast;
	final AudioItem audioItem;

	FileTrackInfoListener(Podcast7383 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	void onTrackInfo(String title, String artist, String album, String year) {
		// Blank or missing tags fall back to the item's own values; tags that are present are
		// trimmed.
		podcast.trackInfoTitle = TrackInfoTask.isEmpty(title) ? audioItem.getTitle() : title.trim();
		podcast.trackInfoArtist = TrackInfoTask.isEmpty(artist) ? audioItem.getArtist() : artist.trim();
		podcast.trackInfoAlbum = TrackInfoTask.isEmpty(album) ? audioItem.getAlbum() : album.trim();
		podcast.trackInfoYear = TrackInfoTask.isEmpty(year) ? audioItem.getYear() : year.trim();
		// A file carries no Shoutcast data, so any left from an earlier lookup is cleared.
		podcast.trackInfoShoutcast = null;
		podcast.trackInfoDescription = audioItem.getDescription();
		show();
	}

	/**
	 * Ends the finished task's run and, unless the activity is finishing, shows the track info
	 * dialog (in place of the progress dialog) with the track info just set on the podcast.
	 */
	void show() {
		// The dialog opens scrolled to the top.
		podcast.trackInfoScrollY = 0;
		// The task and pending item are cleared before the finishing check, so the lookup counts
		// as ended even when no dialog follows.
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
		if (podcast.isFinishing()) {
			return;
		}
		podcast.removeDialog(3);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	void onError(Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
		// Posting to the main looper puts the error display on the UI thread, after the current
		// call returns.
		if (podcast.isFinishing() == false) {
			new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(podcast, audioItem));
		}
	}
}
