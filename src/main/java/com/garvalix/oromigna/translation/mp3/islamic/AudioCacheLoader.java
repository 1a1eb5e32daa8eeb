package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the app-private file EXTRA_FILENAME written by AudioCacheSaver, one request per intent on
 * the worker thread, and answers with a LOADED broadcast carrying EXTRA_FILENAME and the map as
 * EXTRA_AUDIO_CACHE, or with CANCELLED or ERROR carrying EXTRA_FILENAME. A missing file loads as a
 * new empty cache.
 */
public class AudioCacheLoader extends IntentService {

	/* Set when the service is destroyed; a load in progress reports CANCELLED */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	private void broadcast(String action, String filename, AudioCacheMap cache) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this app's receivers get the result.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Only LOADED carries the map; CANCELLED and ERROR pass null.
		if (cache != null) {
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		}
		this.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// An absent or empty name is an ERROR before any file is touched.
		if (filename == null || filename.length() == 0) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.ERROR", filename, null);
			return;
		}

		AudioCacheMap cache = null;
		File file = new File(getFilesDir(), filename);
		if (!file.exists()) {
			// nothing saved yet: an empty cache
			cache = new AudioCacheMap();
		} else {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				cache = AudioCacheMap.read(in);
			} catch (IOException e) {
				// A failed or truncated read leaves cache null, which is reported as ERROR below.
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing more to do
					}
				}
			}
		}

		// CANCELLED is checked first, so a cache read after the service was destroyed is not
		// handed out.
		if (cancelled) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED", filename, null);
		} else if (cache != null) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.LOADED", filename, cache);
		} else {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.ERROR", filename, null);
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so the load still running on the worker sees it.
		cancelled = true;
		super.onDestroy();
	}
}
