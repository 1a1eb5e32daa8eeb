package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * What happens at the end of a track: stop at the end of the playlist, repeat the track, or
 * wrap around to the first track.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
