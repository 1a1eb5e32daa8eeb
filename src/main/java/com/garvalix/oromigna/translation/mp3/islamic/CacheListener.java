package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Told by an AudioCacheStore of every status change of its entries.
 */
public interface CacheListener {

	/**
	 * @param path - the URL of the entry
	 * @param status - its new status
	 */
	void onStatusChanged(String path, CacheStatus status);
}
