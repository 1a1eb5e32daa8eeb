/*
 * Tells the list screen's adapter, when one is set, to redraw its rows from the current data; with
 * no adapter it does nothing.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.widget.BaseAdapter;

/**
 * Refreshes the episode list of the list screen.
 */
public class RefreshRunnable implements Runnable {
	private final Podcast7383 podcast;

	public RefreshRunnable(Podcast7383 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
