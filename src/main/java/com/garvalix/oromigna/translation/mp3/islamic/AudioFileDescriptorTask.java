package com.garvalix.oromigna.translation.mp3.islamic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, given as an http(s) URL or a file path, and
 * hands them to its listener.
 */
class AudioFileDescriptorTask extends TrackInfoTask<String>
		implements TrackInfoTask.RetrieverSource<String> {
	private final FileTrackInfoListener listener;

	AudioFileDescriptorTask(FileTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String fileName = ((params != null) && (params.length > 0)) ? (params[0]) : (null);
		// A missing or empty name is reported through onError before any retriever is used.
		if ((fileName == null) || (fileName.length() == 0)) {
			error = new IllegalArgumentException("No file name");
			return Boolean.FALSE;
		}
		return readTagsFrom(this, fileName);
	}

	/**
	 * An http(s) URL is read with (empty) request headers, anything else as a file path.
	 */
	@Override
	public void setSource(MediaMetadataRetriever retriever, String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			retriever.setDataSource(fileName, new HashMap<String, String>());
		} else {
			// Everything else, including a relative name, is opened as a path.
			retriever.setDataSource(fileName);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if ((result != null) && result.booleanValue()) {
			listener.onTrackInfo(title, artist, album, year);
		} else {
			listener.onError(error);
		}
	}
}
