package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Started by Podcast7383 once the cache is LOADED: checks in the background which playlist items
 * flagged as cached still have their file, clears the flag of those whose file vanished, then
 * refreshes the list.
 */
public class LoadCacheTask extends AsyncTask<Void, Void, Boolean> {
	final Podcast7383 podcast;

	public LoadCacheTask(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		AudioCacheService service = podcast.audioCacheService;
		Playlist playlist = podcast.playlist;
		// Without the service or the playlist nothing is checked, but onPostExecute still
		// refreshes the list.
		if (service == null || playlist == null) {
			return Boolean.FALSE;
		}
		boolean changed = false;
		int size = playlist.getSize();
		// Cancelling stops the scan between items; flags already cleared stay cleared.
		for (int i = 0; i < size && !isCancelled(); i++) {
			AudioItem item = playlist.getItem(i);
			if (item == null) {
				continue;
			}
			String url = item.getFileName();
			// Only items flagged as cached are looked up on disk.
			if (service.isCached(url) && !podcast.isFileInCache(url)) {
				service.setItemFlag(url, false);
				changed = true;
			}
		}
		return Boolean.valueOf(changed);
	}

	@Override
	protected void onPostExecute(Boolean changed) {
		// The field is cleared only when no newer task has replaced this one.
		if (podcast.loadCacheTask == this) {
			podcast.loadCacheTask = null;
		}
		// The list refreshes whether or not a flag changed.
		BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
