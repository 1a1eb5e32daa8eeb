package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, given as its opened descriptor (which this
 * task closes), and hands them to its listener.
 */
class AudioAssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor> {
	private final FileTrackInfoListener listener;

	AudioAssetDescriptorTask(FileTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = ((params != null) && (params.length > 0)) ? (params[0]) : (null);
		if (afd == null) {
			error = new IllegalArgumentException("No asset descriptor");
			return Boolean.FALSE;
		}

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			if (isCancelled()) {
				return Boolean.FALSE;
			}
			readTags(retriever);
			return Boolean.TRUE;
		} catch (RuntimeException e) {
			error = e;
			return Boolean.FALSE;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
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
