package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Class used to relay FileDownloader broadcasts to the Service
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String path = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Broadcasts for paths unknown to the current cache are dropped, such as downloads
			// started before a different cache was loaded.
			if (path == null || path.length() <= 0
					|| !service.cache.contains(path)) {
				return;
			}
			String filepath = intent
					.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			service.cache.setStatus(path, CacheStatus.DOWNLOADING);
			service.broadcastDownloading(path, filepath);
		}
		// This is a new if, not an else-if, so the DOWNLOADING branch above does not stop these
		// tests; the actions differ, so only one branch runs.
		if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String path = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (path == null || path.length() <= 0
					|| !service.cache.contains(path)) {
				return;
			}

			// Update cache and relay broadcast
			String filepath = intent
					.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			// The cached flag is set before the status, so listeners told of DOWNLOADED already
			// see the item as cached.
			service.cache.setItemFlag(path, true);
			service.cache.setStatus(path, CacheStatus.DOWNLOADED);
			boolean autoplay = intent.getBooleanExtra(
					AudioCacheService.EXTRA_AUTOPLAY, false);
			service.broadcastDownloaded(path, filepath, autoplay);
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String path = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (path == null || path.length() <= 0
					|| !service.cache.contains(path)) {
				return;
			}

			// A cancelled download is only marked in the cache; no broadcast is relayed to
			// clients.
			service.cache.setStatus(path, CacheStatus.CANCELLED);
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR".equals(action)) {
			String path = intent
					.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (path == null || path.length() <= 0
					|| !service.cache.contains(path)) {
				return;
			}
			service.cache.setStatus(path, CacheStatus.ERROR);
			String message = intent
					.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			// A non-empty error message is sent as ERROR_MESSAGE with the item's path as FILE;
			// without one a generic ERROR broadcast goes out with an empty FILE.
			if (message != null && message.length() > 0) {
				service.broadcastErrorMessage(path, message);
			} else {
				service.broadcastError();
			}
		}
	}
}
