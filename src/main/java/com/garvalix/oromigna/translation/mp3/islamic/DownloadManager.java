package com.garvalix.oromigna.translation.mp3.islamic;

/** Built by the list screen with its DownloadCallback but never called, so it only holds the callback. */
public class DownloadManager {
	/**
	 * Holds the callback given at construction; a null one is accepted.
	 */
	private final DownloadCallback callback;

	public DownloadManager(DownloadCallback callback) {
		this.callback = callback;
	}
}
