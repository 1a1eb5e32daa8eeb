package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Receives a live stream's metadata from StreamMetadataTask (on the UI thread)
 * and shows it in the track info dialog, or reports the error (onError, as
 * for a file).
 */
class StreamTrackInfoListener extends FileTrackInfoListener {

	StreamTrackInfoListener(Podcast7383 podcast, AudioItem audioItem) {
		super(podcast, audioItem);
	}

	/**
	 * Empty or blank stream values fall back to the item's own, except the Shoutcast name, which
	 * becomes null. Album and year always come from the item.
	 */
	void onMetadata(String title, String artist, String shoutcastName, String description) {
		podcast.trackInfoTitle = TrackInfoTask.isEmpty(title) ? audioItem.getTitle() : title.trim();
		podcast.trackInfoArtist = TrackInfoTask.isEmpty(artist) ? audioItem.getArtist() : artist.trim();
		podcast.trackInfoAlbum = audioItem.getAlbum();
		podcast.trackInfoYear = audioItem.getYear();
		podcast.trackInfoShoutcast = TrackInfoTask.isEmpty(shoutcastName) ? null : shoutcastName.trim();
		podcast.trackInfoDescription = TrackInfoTask.isEmpty(description) ? audioItem.getDescription() : description.trim();
		show();
	}
}
