package com.garvalix.oromigna.translation.mp3.islamic;

/**
 * State of the player, sent by name in the STATE extra of AudioService's STATE_CHANGED broadcast.
 */
public enum PlayerState {
	/**
	 * Sent and saved by name, so renaming a constant breaks saved playlists and broadcast
	 * receivers.
	 */
	Stopped, Preparing, Playing, Paused
}
