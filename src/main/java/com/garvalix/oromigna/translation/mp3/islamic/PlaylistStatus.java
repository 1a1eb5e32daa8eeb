package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Progress and outcome of Podcast7383_PlaylistManager's jobs (load, expand, save); stored by name
 * in its private preferences.
 */
public enum PlaylistStatus {
	/**
	 * The enum is stored by name, so renaming a constant stops it matching a status saved under
	 * the old name.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
