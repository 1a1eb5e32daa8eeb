package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connection of Podcast7383 or Podcast7383_Episode to AudioService: hands the service to the
 * activity and brings the screen in step with what the service plays.
 */
public class AudioServiceConnection implements ServiceConnection {
	final Podcast7383 podcast;
	final Podcast7383_Episode episode;

	public AudioServiceConnection(Podcast7383 podcast) {
		this.podcast = podcast;
		this.episode = null;
	}

	public AudioServiceConnection(Podcast7383_Episode episode) {
		this.podcast = null;
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A null binder (no service behind the bind) leaves the activity unbound.
		Object s = ServiceBinder.serviceOf(binder);
		if (!(s instanceof AudioService)) {
			return;
		}
		AudioService service = (AudioService) s;

		// At most one of podcast and episode is set, by the constructor used, so only one branch
		// runs.
		if (podcast != null) {
			podcast.audioService = service;
			podcast.audioServiceConnected = true;
			// A playlist loaded before the connection is handed to the service now.
			if (podcast.playlist != null) {
				podcast.replaceServicePlaylist(podcast.playlist);
			}
			// Rows and menu drawn before the service was known are redrawn against it.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			podcast.invalidateOptionsMenu();
		} else if (episode != null) {
			episode.audioService = service;
			episode.audioServiceBound = true;
			episode.updateSeekBar();
			episode.updateGotoCurrentTrackItem();
			followPlayer(episode);
		}
	}

	/** The episode screen's controls and status follow the service only on the shown track of its playlist. */
	static void followPlayer(Podcast7383_Episode episode) {
		AudioService service = episode.audioService;
		// Without the playlist and track check, a screen showing another track would take on the
		// state of whatever the service plays.
		boolean onTrack = (service != null) && (episode.playlist != null)
				&& episode.playlist.contains(service.getPlaylistId())
				&& (service.getTrackIndex() == episode.trackIndex);
		if (onTrack) {
			Podcast7383_Episode.applyPlayerState(episode, service.getPlayerState());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays (onStop still unbinds, and a restarted service connects again); only
		// the dead service is dropped.
		if (podcast != null) {
			podcast.audioService = null;
		} else if (episode != null) {
			episode.audioService = null;
		}
	}
}
