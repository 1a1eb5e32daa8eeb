package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Relays status changes of the service's own cache as STATUS_CHANGE broadcasts.
 */
public class CacheEventListener implements CacheListener {
	final AudioCacheService service;

	public CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String path, CacheStatus status) {
		// Each status change leaves the service as a broadcast keyed by the entry's URL.
		service.broadcastStatusChange(path, status);
	}
}
