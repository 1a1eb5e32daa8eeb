/*
 * Reads an audio asset's tags in the background through TrackInfoTask's readTagsFrom, which calls
 * setSource to point the retriever at the descriptor. onPostExecute then hands title, artist,
 * album and year to the listener, or passes the stored error on failure. The descriptor is closed
 * however the read ends.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, given as its opened descriptor (which this
 * task closes), and hands them to its listener.
 */
class AudioAssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor>
		implements TrackInfoTask.RetrieverSource<AssetFileDescriptor> {
	private final FileTrackInfoListener listener;

	AudioAssetDescriptorTask(FileTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = ((params != null) && (params.length > 0)) ? (params[0]) : (null);
		// With no descriptor the task fails at once and sets error, so onPostExecute reports it to
		// the listener.
		if (afd == null) {
			error = new IllegalArgumentException("No asset descriptor");
			return Boolean.FALSE;
		}

		try {
			return readTagsFrom(this, afd);
		} finally {
			// A failed close is ignored, so the read's result is still returned.
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	public void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
		// The start offset and length limit the read to this asset's bytes within the file the
		// descriptor opens.
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result counts as a failure.
		if ((result != null) && result.booleanValue()) {
			listener.onTrackInfo(title, artist, album, year);
		} else {
			listener.onError(error);
		}
	}
}
