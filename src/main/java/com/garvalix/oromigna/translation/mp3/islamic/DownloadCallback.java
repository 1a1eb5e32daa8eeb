package com.garvalix.oromigna.translation.mp3.islamic;

/** Built for the list screen's DownloadManager but never called, so it only holds the screen. */
public class DownloadCallback {
	/**
	 * Keeps the activity from being collected while this object lives.
	 */
	private final Podcast7383 podcast;

	public DownloadCallback(Podcast7383 podcast) {
		this.podcast = podcast;
	}
}
