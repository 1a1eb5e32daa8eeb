package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Activity;
import android.content.Context;

/**
 * Builds a Playlist. Built from a Context with setPath it is the shell of the podcast's playlist:
 * its id is the path, its folder the path's folder part, and it has no items yet.
 * Podcast7383_PlaylistManager expands such a shell with a builder made from the shell's id and
 * activity class name, whose tracks come from the episode arrays through setTracks.
 * The manager may cancel a builder from the main thread while its worker thread builds; build
 * then returns null, or the builder reports isCancelled afterwards.
 */
class PlaylistBuilder {

	/**
	 * Used when no media type is given or setMediaType gets null.
	 */
	private static final String DEFAULT_MEDIA_TYPE = "audio/mpeg";

	/** PENDING until setTracks or build starts, RUNNING while they work, then DONE. */
	private volatile SerializerState state = SerializerState.PENDING;

	private String id;
	private String activityClassName;
	private String packageName;
	private String albumTitle = "";
	private String albumDetailsUrl = "";
	private String mediaType = DEFAULT_MEDIA_TYPE;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Null until setTracks completes; Playlist turns a null array into an empty one, which gives
	 * the shell.
	 */
	private AudioItem[] items;

	/**
	 * Only MANUAL exists: the tracks are the ones listed for the playlist, none are searched for.
	 */
	private PlaylistMode mode = PlaylistMode.MANUAL;

	/**
	 * For the playlist shell; the package name is the context's.
	 */
	PlaylistBuilder(final Context context) {
		// A null context leaves the package name null.
		this.packageName = (context == null) ? null : context.getPackageName();
	}

	/**
	 * For the expanded playlist with the given id whose episodes open in the given activity.
	 */
	PlaylistBuilder(final String id, final String activityClassName) {
		// The package name stays null until setPackageName or setActivity sets it.
		this.id = id;
		this.activityClassName = activityClassName;
	}

	/**
	 * The playlist's path, which is its id.
	 */
	PlaylistBuilder setPath(final String path) {
		this.id = path;
		return this;
	}

	/**
	 * The activity showing the playlist gives its package and its title as the album title.
	 */
	PlaylistBuilder setActivity(final Activity activity) {
		// A null activity changes nothing.
		if (activity != null) {
			packageName = activity.getPackageName();
			CharSequence title = activity.getTitle();
			albumTitle = (title == null) ? "" : title.toString();
		}
		return this;
	}

	PlaylistBuilder setMode(final PlaylistMode mode) {
		// Null falls back to MANUAL, the only mode.
		this.mode = (mode == null) ? PlaylistMode.MANUAL : mode;
		return this;
	}

	PlaylistBuilder setShuffleMode(final ShuffleMode shuffleMode) {
		// Null is allowed; the Playlist constructor turns it into SEQUENTIAL.
		this.shuffleMode = shuffleMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
		// Null is allowed; the Playlist constructor turns it into OFF.
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * The activity that shows one episode.
	 */
	PlaylistBuilder setActivityClassName(final String activityClassName) {
		this.activityClassName = activityClassName;
		return this;
	}

	PlaylistBuilder setPackageName(final String packageName) {
		this.packageName = packageName;
		return this;
	}

	PlaylistBuilder setAlbumTitle(final String albumTitle) {
		this.albumTitle = albumTitle;
		return this;
	}

	PlaylistBuilder setAlbumDetailsUrl(final String albumDetailsUrl) {
		this.albumDetailsUrl = albumDetailsUrl;
		return this;
	}

	PlaylistBuilder setMediaType(final String mediaType) {
		this.mediaType = (mediaType == null) ? DEFAULT_MEDIA_TYPE : mediaType;
		return this;
	}

	/**
	 * One track per file. A missing title is the file's last path segment, a missing description
	 * "", a missing or unknown type STREAM. Stops early when cancelled.
	 */
	PlaylistBuilder setTracks(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {
		// A cancelled builder leaves items untouched; otherwise the state becomes RUNNING.
		if (!start()) {
			return this;
		}

		int count = (files == null) ? 0 : files.length;
		AudioItem[] tracks = new AudioItem[count];
		for (int i = 0; i < count; ++i) {
			// A cancel partway through keeps the old items, because the partial array is never
			// stored.
			if (isCancelled()) {
				return this;
			}
			String file = files[i];
			// When the title, description or type array is shorter than the file array, later
			// tracks get the defaults.
			String title = (titles != null && i < titles.length) ? titles[i] : null;
			if (title == null || title.length() == 0) {
				// Example: for "a/b/c.mp3" the title is "c.mp3".
				title = lastSegment(file);
			}
			String description = (descriptions != null && i < descriptions.length)
					? descriptions[i] : "";
			PlayMode playMode = PlayMode.STREAM;
			if (types != null && i < types.length && types[i] != null) {
				try {
					// Names are matched after trimming and are case-sensitive: " DOWNLOAD " works,
					// while "download" falls back to STREAM.
					playMode = PlayMode.valueOf(types[i].trim());
				} catch (final IllegalArgumentException e) {
					playMode = PlayMode.STREAM;
				}
			}
			tracks[i] = new AudioItem(file, title, description, playMode);
		}
		// Only a complete array replaces the items.
		items = tracks;
		return this;
	}

	/**
	 * The playlist, or null when the builder was cancelled or has no id.
	 */
	Playlist build() {
		// The id is checked before start, so a builder with no id keeps its state.
		if (id == null || !start()) {
			return null;
		}

		String folder = "";
		// Example: "Podcast7383/podcast_playlist_x" gives the folder "Podcast7383". An id with no
		// slash, or whose only slash comes first, gives "".
		int slash = id.lastIndexOf('/');
		if (slash > 0) {
			folder = id.substring(0, slash);
		}

		Playlist playlist = new Playlist(id, activityClassName, packageName, albumTitle,
				albumDetailsUrl, mediaType, folder, items, shuffleMode, repeatMode);

		// A cancel that lands while the playlist is being made discards it.
		return finish() ? playlist : null;
	}

	String getId() {
		return id;
	}

	boolean isPending() {
		return state == SerializerState.PENDING;
	}

	boolean isRunning() {
		return state == SerializerState.RUNNING;
	}

	boolean isCancelled() {
		return state == SerializerState.CANCELLED;
	}

	/**
	 * Cancels a build that is pending or running; a finished one stays DONE.
	 */
	synchronized void cancel() {
		// A cancel before start makes both setTracks and build do nothing.
		if (state == SerializerState.PENDING || state == SerializerState.RUNNING) {
			state = SerializerState.CANCELLED;
		}
	}

	/** RUNNING unless cancelled; the check and the change are one step against cancel. */
	private synchronized boolean start() {
		if (state == SerializerState.CANCELLED) {
			return false;
		}
		// Any state but CANCELLED, DONE included, becomes RUNNING, so setTracks and then build
		// each pass here.
		state = SerializerState.RUNNING;
		return true;
	}

	/** DONE unless cancelled meanwhile. */
	private synchronized boolean finish() {
		if (state == SerializerState.CANCELLED) {
			return false;
		}
		state = SerializerState.DONE;
		return true;
	}

	private static String lastSegment(final String file) {
		if (file == null) {
			return "";
		}
		int slash = file.lastIndexOf('/');
		// A trailing slash gives ""; a name without a slash is returned whole.
		return (slash >= 0) ? file.substring(slash + 1) : file;
	}

}
