package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and hands the result to its DeleteCallback on the main
 * thread: true when the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileCheckTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// A missing, null or empty path deletes nothing and reports false.
		if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
			return Boolean.FALSE;
		}
		File file = new File(paths[0]);
		// A file that is already gone counts as deleted.
		return Boolean.valueOf(file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			// A null result is reported as not deleted.
			callback.onResult(result != null && result.booleanValue());
		}
	}
}
