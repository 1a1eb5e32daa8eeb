package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Environment;

/**
 * Checks made before downloading to or deleting from the cache.
 */
public class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * @return true when the cache's network restrictions allow downloads and deletes; the app
	 *         sets no restriction, so always true
	 */
	public static boolean canProceed() {
		return true;
	}

	/**
	 * @return true when external storage, which holds the cache, is mounted
	 */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts; a read-only mount cannot hold the cache's writes.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
