package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * Order in which a playlist's tracks follow each other.
 */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
