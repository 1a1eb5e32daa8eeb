package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * One download of FileDownloader; FileDownloader sets cancelled to make
 * DownloadHelper.saveContent stop.
 */
public class DownloadTask {
	final FileDownloader downloader;
	final String uri;
	/**
	 * volatile so a cancel set on one thread is seen by the thread saving the content.
	 */
	volatile boolean cancelled;

	public DownloadTask(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}
}
