/*
 * Applies the playlist manager service's results to the podcast list activity. A loaded or
 * expanded playlist replaces the activity's playlist and takes the repeat and shuffle modes from
 * the activity's getters. It is then handed to the audio service and shown in the list. A failed
 * load starts an expansion instead. The end of an expansion, or an expansion error, hides the
 * refresh spinner. Only the loaded path also asks the manager to save the list.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7383$PlaylistManagerReceiver extends BroadcastReceiver {	
	final Podcast7383 podcast;

	public Podcast7383$PlaylistManagerReceiver(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist is replaced, because it compares the service's list
			// with the old one. It is true when the service is bound and either has no list or
			// holds the same playlist; only then is the new list pushed to the service again
			// below.
			boolean playing = (podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || (podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = Podcast7383.getRepeatMode();
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			// A missing PLAYLIST extra leaves the current playlist and the UI as they were.
			Playlist loadedPlaylist = intent.getParcelableExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.replaceServicePlaylist(podcast.playlist);
				podcast.refreshListAdapter(podcast.getListView());
				podcast.savePlaylist();
				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				Podcast7383.refreshTrackInfo();
				Podcast7383.refreshSeekBar();
				Podcast7383.isInteractive();
				podcast.invalidateOptionsMenu();
			}
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist came back, so a fresh one is built by expandPlaylist; its result
			// returns here as PLAYLIST_EXPANDED.
			podcast.expandPlaylist();
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playing = (podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || (podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = Podcast7383.getRepeatMode();
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist loadedPlaylist = intent.getParcelableExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.replaceServicePlaylist(podcast.playlist);
				podcast.refreshListAdapter(podcast.getListView());
				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				Podcast7383.isInteractive();
				podcast.invalidateOptionsMenu();
			}
			
			// The spinner shown by expandPlaylist is hidden whether or not the broadcast carried a
			// playlist.
			podcast.hideRefreshProgress();
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a status string that names no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						podcast.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
