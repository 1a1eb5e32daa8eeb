/*
 * Gives the episode list its rows from the current Playlist, reading it directly on each call
 * rather than copying it. setPlaylist and setAudioCacheService replace a source and call
 * notifyDataSetChanged so the visible rows are rebuilt. getView recycles row views, uses the file
 * name when the title is empty, and gets its second line from getStatusText.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter for the episodes of the playlist: each row shows the episode
 * title and a status line (playing, or its cache status).
 */
public class PodcastListAdapter extends BaseAdapter {
	private final Podcast7383 podcast;
	private final LayoutInflater inflater;
	/**
	 * May be null; the list then shows no rows until setPlaylist is called.
	 */
	private Playlist playlist;
	/**
	 * May be null; rows then show only the playing status and no cache status.
	 */
	private AudioCacheService audioCacheService;
	private AdapterListener adapterListener;

	public PodcastListAdapter(Podcast7383 podcast, Playlist playlist, AudioCacheService audioCacheService) {
		this.podcast = podcast;
		this.inflater = LayoutInflater.from(podcast);
		this.playlist = playlist;
		this.audioCacheService = audioCacheService;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setAudioCacheService(AudioCacheService audioCacheService) {
		this.audioCacheService = audioCacheService;
		notifyDataSetChanged();
	}

	public void setAdapterListener(AdapterListener adapterListener) {
		this.adapterListener = adapterListener;
	}

	@Override
	public int getCount() {
		return (playlist != null) ? playlist.getSize() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change meaning whenever the playlist is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates only when the list has no recycled row; attachToRoot is false because the
		// ListView adds the row itself.
		if (view == null) {
			view = inflater.inflate(R.layout.podcast_list_item, parent, false);
		}

		AudioItem audioItem = (AudioItem) getItem(position);
		TextView titleView = (TextView) view.findViewById(R.id.list_item_title);
		TextView statusView = (TextView) view.findViewById(R.id.list_item_status);

		String title = "";
		String status = "";
		if (audioItem != null) {
			title = audioItem.getTitle();
			// For example, an item whose title is "" shows its file name instead.
			if ((title == null) || (title.length() == 0)) {
				title = audioItem.getFileName();
			}
			status = getStatusText(audioItem);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
		if (statusView != null) {
			statusView.setText(status);
			// GONE rather than INVISIBLE, so a row without status takes no space for it.
			statusView.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	/**
	 * "Playing" for the item the player is on, otherwise the item's cache
	 * status; empty when there is nothing to say.
	 */
	private String getStatusText(AudioItem audioItem) {
		if (audioItem.isPlaying()) {
			return CacheStatus.PLAYING.toDisplayText(podcast);
		}
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(audioItem.getFileName());
			// A NONE status and a null status both give "", which hides the status line.
			if ((status != null) && (status != CacheStatus.NONE)) {
				return status.toDisplayText(podcast);
			}
		}
		return "";
	}
}
