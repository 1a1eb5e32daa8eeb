package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * How a track is played: streamed from its URL, downloaded to the cache first, or played as a
 * live stream that has no file to download.
 */
public enum PlayMode {
	/**
	 * Constants are stored and parcelled by name, so renaming one stops saved playlists and
	 * parcels from being read.
	 */
	STREAM, DOWNLOAD, LIVE_STREAM;

	/**
	 * A live stream has no end and no file, so it can only be streamed.
	 */
	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
