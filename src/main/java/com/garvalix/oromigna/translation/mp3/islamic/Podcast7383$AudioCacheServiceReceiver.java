/*
 * Turns the audio cache service's broadcasts into updates of the podcast list activity, which
 * registers this receiver in onStart and unregisters it in onStop. Status changes and a load of
 * this podcast's cache file redraw the list. A downloaded or already cached track of the current
 * playlist can start playback through AudioService. Deletions and errors appear as long toasts.
 * Each handler reads the activity's playlist, service and adapter fields directly, and any of them
 * may be null when a broadcast arrives.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast7383$AudioCacheServiceReceiver extends BroadcastReceiver {	
	final Podcast7383 podcast;

	public Podcast7383$AudioCacheServiceReceiver(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast7383.isInteractive();
		String action = intent.getAction();

		if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0)) {
				// Playback starts only when the URI names a track in the activity's playlist and
				// the sender set AUTOPLAY. A missing playlist gives -1, just as an unknown file
				// name does.
				int index = (podcast.playlist != null) ? (podcast.playlist.indexOfFileName(fromUri)) : (-1);
				if ((index != -1) && (intent.getBooleanExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false))) {
					// When the service is bound, it first gets the current playlist so that
					// TRACK_INDEX refers to that list. The PLAY intent is sent even when unbound,
					// and the bind that follows connects the activity to the service.
					if (podcast.audioService != null) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refresh();
						podcast.audioService.setUserInitiated(Podcast7383.isInteractive());
					}
					Intent serviceIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY", null, podcast, AudioService.class);
					serviceIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);
					podcast.startService(serviceIntent);
					podcast.bindAudioService();
				}
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DELETED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
			if ((filename != null) && (filename.length() > 0)) {
				// The toast appears only for files in this screen's playlist, so deletions for
				// other lists stay silent.
				if ((podcast.playlist != null) && (podcast.playlist.indexOfFileName(filename) != -1)) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILENAME");
			// Only a load of this podcast's own cache file restarts the cache task and redraws the
			// list; other LOADED broadcasts are ignored.
			if ((filename != null) && (filename.equals("Podcast7383_cache.dat"))) {
				podcast.startLoadCacheTask();
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.CANCELLED".equals(action)) {
			
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE");
			if ((errorMessage != null) && (errorMessage.length() > 0)) {
				Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
