package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * What asked the playlist to move. MANUAL: the user (next/previous buttons); a manual move always
 * leaves the current track, even when that track is repeated.
 */
public enum TriggerMode {
	/**
	 * The only constant, so any TriggerMode passed is MANUAL or null.
	 */
	MANUAL
}
