package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Class used to serialize loading on the Service
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);

			// Broadcasts for files other than the one being loaded are ignored, so a late reply
			// cannot replace the cache.
			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}

			service.cacheFileName = filename;
			// The loaded map replaces the whole cache; the old map's listener is not cleared.
			service.cache = (AudioCacheMap) intent.getParcelableExtra(
					AudioCacheService.EXTRA_AUDIO_CACHE);
			
			// Clears a pending switch to this same file so it is not loaded again after the next
			// save.
			if (filename.equals(service.queuedFileName)) {
				service.queuedFileName = "";
			}
			
			service.cache.setListener(new LoadEventListener(this));
			service.broadcastLoaded(filename);
			service.loading = false;
			service.loadingFile = "";
		}
		
		else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			
			String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}

			service.broadcastCancelled(filename);
			service.loading = false;
			service.loadingFile = "";
		} 
		
		else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			
			String filename = intent.getStringExtra(
					AudioCacheService.EXTRA_FILENAME);
			if (filename == null || !filename.equals(service.loadingFile)) {
				return;
			}

			service.broadcastError();
			service.loading = false;
			service.loadingFile = "";
		}
	}
}
