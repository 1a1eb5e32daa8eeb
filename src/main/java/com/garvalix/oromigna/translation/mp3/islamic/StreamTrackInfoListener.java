package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives a live stream's metadata from StreamMetadataTask (on the UI thread)
 * and shows it in the track info dialog, or reports the error.
 */
class StreamTrackInfoListener {
	private final Podcast7383 podcast;
	private final AudioItem audioItem;

	StreamTrackInfoListener(Podcast7383 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	void onMetadata(String title, String artist, String shoutcastName, String description) {
		podcast.trackInfoTitle = TrackInfoTask.isEmpty(title) ? audioItem.getTitle() : title.trim();
		podcast.trackInfoArtist = TrackInfoTask.isEmpty(artist) ? audioItem.getArtist() : artist.trim();
		podcast.trackInfoAlbum = audioItem.getAlbum();
		podcast.trackInfoYear = audioItem.getYear();
		podcast.trackInfoShoutcast = TrackInfoTask.isEmpty(shoutcastName) ? null : shoutcastName.trim();
		podcast.trackInfoDescription = TrackInfoTask.isEmpty(description) ? audioItem.getDescription() : description.trim();
		podcast.trackInfoScrollY = 0;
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
		if (podcast.isFinishing() == false) {
			new Handler(Looper.getMainLooper()).post(new TrackInfoErrorRunnable(podcast, audioItem));
		}
	}
}
