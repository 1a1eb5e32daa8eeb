package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;

/**
 * Status of an audio cache entry. It travels in broadcasts as its name.
 */
public enum CacheStatus {
	/**
	 * Broadcasts carry the constant's name, so renaming one changes what receivers get.
	 */
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR;

	/**
	 * @return the text shown for this status (R.string.status_&lt;lowercase name&gt;)
	 */
	public String toDisplayText(Context context) {
		int resId;
		switch (this) {
		case QUEUED:
			resId = R.string.status_queued;
			break;
		case DOWNLOADING:
			resId = R.string.status_downloading;
			break;
		case DOWNLOADED:
			resId = R.string.status_downloaded;
			break;
		case READY:
			resId = R.string.status_ready;
			break;
		case STREAMING:
			resId = R.string.status_streaming;
			break;
		case PLAYING:
			resId = R.string.status_playing;
			break;
		case PAUSED:
			resId = R.string.status_paused;
			break;
		case STOPPED:
			resId = R.string.status_stopped;
			break;
		case CANCELLED:
			resId = R.string.status_cancelled;
			break;
		case ERROR:
			resId = R.string.status_error;
			break;
		// NONE, and any constant added without its own case, shows the status_none text.
		default:
			resId = R.string.status_none;
			break;
		}
		return context.getString(resId);
	}
}
