package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * The audio cache: one entry per URL holding a status, a value (the saved play position in
 * milliseconds, or the download progress), a cached flag and the path of the cached file.
 *
 * @see AudioCacheMap
 * @see AudioCacheService
 */
public interface AudioCacheStore {

	/**
	 * @return the entry for the URL, or an empty item when the URL is unknown
	 */
	CacheItem getItem(String path);

	/**
	 * @return the directory holding the cached files
	 */
	String getCacheDirectory();

	/**
	 * Sets the listener told of every status change; null removes it.
	 */
	void setListener(CacheListener listener);

	/**
	 * Changes only the value, so the listener is not told.
	 */
	void setItemValue(String path, int value);

	/**
	 * The listener hears of the status only when it differs from the stored one.
	 */
	void setItemValueWithStatus(String path, int value, CacheStatus status);

	void setStatus(String path, CacheStatus status);

	/**
	 * @return the status of the URL, NONE when unknown
	 */
	CacheStatus getStatus(String path);

	void setFilePath(String path, String filepath);

	/**
	 * @return the path of the cached file, or an empty string when none is stored
	 */
	String getFilePath(String path);

	/**
	 * @return the name (last segment) of the cached file, or an empty string
	 */
	String getFileName(String path);

	/**
	 * @return the path in the cache directory where the URL's file is stored
	 */
	String createFilePath(String path);

	/**
	 * Sets the cached flag: true once the file is fully downloaded.
	 */
	void setItemFlag(String path, boolean value);

	/**
	 * Any entry counts here; isCached also needs the flag set once the download completes.
	 */
	boolean contains(String path);

	boolean isCached(String path);

	/**
	 * @return the stored value of the URL, -1 when unknown
	 */
	int getProgress(String path);
}
