package com.garvalix.oromigna.translation.mp3.islamic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read an item's track info in the background for the
 * track info dialog. Podcast7383 keeps the running task so it can cancel it.
 * Fields are written by doInBackground and read by onPostExecute, which
 * AsyncTask orders.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {
	String title;
	String artist;
	String album;
	String year;
	Exception error;

	/**
	 * Sets a retriever's data source to a task's source. The tasks that read an audio file's
	 * tags (AudioFileDescriptorTask, AudioAssetDescriptorTask) implement it for
	 * readTagsFrom; StreamMetadataTask reads no file and does not.
	 */
	interface RetrieverSource<T> {
		void setSource(MediaMetadataRetriever retriever, T source);
	}

	/**
	 * Reads the tags of an audio file: sets a new retriever's data source through the given
	 * RetrieverSource, then reads title, artist, album and year, and always releases the
	 * retriever. TRUE when the tags were read; FALSE when the task was cancelled or an error
	 * (kept in error) occurred.
	 */
	final Boolean readTagsFrom(RetrieverSource<Params> retrieverSource, Params source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retrieverSource.setSource(retriever, source);
			// A cancel that arrived during setSource skips the tag reads and returns FALSE,
			// leaving error null.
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
				// Runs on every path, cancel and error included. A failure here is ignored so it
				// cannot replace the result.
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set.
	 */
	final void readTags(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// A missing or blank artist falls back to the album artist.
		if (isEmpty(artist)) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (isEmpty(year)) {
			// The date key holds e.g. "20121005T000000.000Z": its first four digits are the year.
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// The length and four-digit check keep a date without a leading year, such as
			// "unknown", from setting year.
			if ((date != null) && (date.length() >= 4) && date.substring(0, 4).matches("[0-9]{4}")) {
				year = date.substring(0, 4);
			}
		}
	}

	static boolean isEmpty(String text) {
		// Blank counts as empty: "  " is empty, just as null is.
		return (text == null) || (text.trim().length() == 0);
	}
}
