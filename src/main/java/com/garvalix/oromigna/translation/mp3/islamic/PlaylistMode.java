package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * How a playlist gets its tracks. MANUAL: they are listed by hand (here in the app's resources).
 */
public enum PlaylistMode {
	MANUAL
}
