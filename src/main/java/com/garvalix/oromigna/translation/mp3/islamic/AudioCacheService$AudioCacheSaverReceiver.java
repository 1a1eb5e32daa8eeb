package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Class used to serialize saving on the Service
 */
public class AudioCacheService$AudioCacheSaverReceiver extends
		BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// Only the reply for the file being saved counts; then any queued load starts, whether
			// the save worked, was cancelled or failed.
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFileName != null
						&& service.queuedFileName.length() > 0) {
					// loadCache already clears the queue when it starts the queued file; clearing
					// it again also drops a file that loadCache rejected.
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFileName != null
						&& service.queuedFileName.length() > 0) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent
					.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFileName != null
						&& service.queuedFileName.length() > 0) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = "";
				}
			}
		} // if Saver
	}
}
