/*
 * Mirrors the audio service's broadcasts into the podcast list activity, but only while the
 * service is playing that activity's playlist; the first check drops broadcasts for any other
 * list. State changes redraw the list, position updates move the seek bar and the time label, and
 * errors replace the track title text.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast7383$AudioServiceReceiver extends BroadcastReceiver {	
	final Podcast7383 podcast;

	public Podcast7383$AudioServiceReceiver(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (podcast.isServicePlayingPlaylist()) {
			if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop clears seekBar, so a null bar skips the direct update. A missing
				// SEEK_POSITION extra reads as 0 and shows as the start position.
				if (podcast.seekBar != null) {
					int position = intent.getIntExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(position);
					podcast.setCurrentTime(Podcast7383.formatTime(position));
				} else {
					Podcast7383.refreshSeekBar();
				}			
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Podcast7383.refreshNowPlaying();
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					podcast.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
