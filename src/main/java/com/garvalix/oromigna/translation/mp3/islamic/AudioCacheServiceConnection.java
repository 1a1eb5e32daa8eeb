package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.SeekBar;

/**
 * Connection of Podcast7383 or Podcast7383_Episode to AudioCacheService: hands the service to the
 * activity and asks it for the saved cache, whose LOADED broadcast the list screen waits for.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	final Podcast7383 podcast;
	final Podcast7383_Episode episode;

	public AudioCacheServiceConnection(Podcast7383 podcast) {
		this.podcast = podcast;
		this.episode = null;
	}

	public AudioCacheServiceConnection(Podcast7383_Episode episode) {
		this.podcast = null;
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A null binder (no service behind the bind) leaves the activity unbound.
		Object s = ServiceBinder.serviceOf(binder);
		// Any binder whose service is not an AudioCacheService is ignored.
		if (!(s instanceof AudioCacheService)) {
			return;
		}
		AudioCacheService service = (AudioCacheService) s;

		// Exactly one of podcast and episode is set, by the constructor used.
		if (podcast != null) {
			podcast.audioCacheService = service;
			podcast.audioCacheServiceBound = true;
			podcast.refreshListAdapter(podcast.getListView());
		} else if (episode != null) {
			episode.audioCacheService = service;
			episode.cacheServiceBound = true;
			// getCurrentFile needs a valid track index
			if (episode.playlist != null && episode.playlist.getItem(episode.trackIndex) != null) {
				String fileUrl = episode.getCurrentFile();
				// items carry no duration: the bar's range must hold the saved position, or the bar
				// clips it and Play sends the clipped value
				SeekBar bar = episode.getSeekBar();
				int saved = service.getProgress(fileUrl);
				// Only enlarges the range; a smaller or negative saved value leaves it as it is.
				if (bar != null && bar.getMax() < saved) {
					bar.setMax(saved);
				}
				// as loadTrack does: file status, saved position, then the player's state over both
				episode.updateFileStatus(fileUrl);
				episode.restoreCachedPosition(fileUrl);
				AudioServiceConnection.followPlayer(episode);
				episode.updateDownloadMenuItems();
			}
		}

		// Loads the cache the episode screen saves; nothing happens when it is already loaded.
		service.requestCache(Podcast7383_Episode.CACHE_FILENAME);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays (onStop still unbinds, and a restarted service connects again); only
		// the dead service is dropped.
		if (podcast != null) {
			// The bound flag stays set, so a null audioCacheService is what marks the lost
			// service.
			podcast.audioCacheService = null;
		} else if (episode != null) {
			episode.audioCacheService = null;
		}
	}
}
