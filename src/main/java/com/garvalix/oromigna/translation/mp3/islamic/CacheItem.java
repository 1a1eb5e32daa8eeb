package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

	/* Download or playback status of the entry */
	CacheStatus status = CacheStatus.NONE;

	/* Saved play position in milliseconds or download progress; -1 when unknown */
	int value = -1;

	/* True once the file is fully downloaded */
	boolean flag = false;

	/* Path of the cached file; empty when none */
	String filePath = "";

	/**
	 * @return a new entry with no status, no value, no file
	 */
	static CacheItem empty() {
		// A fresh instance each call, so changing it touches no other entry.
		return new CacheItem();
	}
}
