package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Relays status changes of a cache loaded from disk as STATUS_CHANGE broadcasts of the service
 * that loaded it.
 */
public class LoadEventListener implements CacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoadEventListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String path, CacheStatus status) {
		// Path and status go unchanged to the service that owns the receiver.
		receiver.service.broadcastStatusChange(path, status);
	}
}
