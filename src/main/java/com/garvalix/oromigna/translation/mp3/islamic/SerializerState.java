package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * State of a PlaylistSerializer (and of a PlaylistBuilder) job. CANCELLED may be set from another
 * thread while the job runs.
 */
public enum SerializerState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
