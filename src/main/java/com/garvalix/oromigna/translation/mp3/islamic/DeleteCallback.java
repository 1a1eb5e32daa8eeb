package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Finishes AudioCacheService.deleteCache once FileCheckTask has removed the file: the entry is no
 * longer cached, becomes READY and a DELETED broadcast goes out. A failed delete changes nothing.
 */
public class DeleteCallback {
	final AudioCacheService service;
	final String path;
	final String filepath;

	public DeleteCallback(AudioCacheService service, String path, String filepath) {
		this.service = service;
		this.path = path;
		this.filepath = filepath;
	}

	/**
	 * @param deleted - true when the file was deleted
	 */
	void onResult(boolean deleted) {
		// The entry is updated before the DELETED broadcast, so it already shows the file gone
		// when receivers hear of it.
		if (deleted) {
			service.setItemFlag(path, false);
			service.setStatus(path, CacheStatus.READY);
			service.broadcastDeleted(path, filepath);
		}
	}
}
