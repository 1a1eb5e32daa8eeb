package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap extra EXTRA_AUDIO_CACHE as the app-private file EXTRA_FILENAME, one
 * request per intent on the worker thread, and answers with a SAVED, CANCELLED or ERROR broadcast
 * carrying EXTRA_FILENAME.
 *
 * The map is written to a temporary file first and renamed over the old one, so a failed or
 * cancelled save leaves the previous cache file as it was.
 */
public class AudioCacheSaver extends IntentService {

	/* Set when the service is destroyed; a save in progress stops at its next check */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	private void broadcast(String action, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		this.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Without the app's class loader the parcelled AudioCacheMap extra cannot be unparcelled.
		intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

		if (filename == null || filename.length() == 0 || cache == null) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.ERROR", filename);
			return;
		}
		// Checked before any file is created.
		if (cancelled) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED", filename);
			return;
		}

		File file = new File(getFilesDir(), filename);
		// For example "cache.bin" is first written as "cache.bin.tmp".
		File temp = new File(getFilesDir(), filename + ".tmp");
		DataOutputStream out = null;
		boolean written = false;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			cache.write(out);
			// Closing flushes the buffer before the rename; out is nulled so finally does not
			// close it twice.
			out.close();
			out = null;
			// A cancel after writing, or a failed rename, keeps the old file and discards the new
			// data.
			written = !cancelled && temp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
			// No temporary file is left behind after any failure.
			if (!written) {
				temp.delete();
			}
		}

		// A rename that went through reports SAVED even if a cancel arrives afterwards.
		if (written) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.SAVED", filename);
		} else if (cancelled) {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED", filename);
		} else {
			broadcast("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.ERROR", filename);
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
