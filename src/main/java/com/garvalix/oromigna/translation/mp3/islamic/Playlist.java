package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The podcast's episodes with the playback position in them: current index, player state and the
 * shuffle and repeat modes. Playback walks the episodes in turn; the shuffle mode is only kept
 * (the app always plays SEQUENTIAL) so files and parcels keep their form. Its id is the playlist path ("Podcast7383/podcast_playlist_..."),
 * its folder the folder part of that path. It travels in intents and Bundles as a Parcelable and
 * is saved to a private file through PlaylistSerializer.
 */
public class Playlist implements Parcelable {

	/**
	 * The parcel constructor must read the fields in exactly the order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {

		@Override
		public Playlist createFromParcel(final Parcel parcel) {
			return new Playlist(parcel);
		}

		@Override
		public Playlist[] newArray(final int size) {
			return new Playlist[size];
		}
	};

	private final String id;
	private final String activityClassName;
	private final String packageName;
	private final String albumTitle;
	private final String albumDetailsUrl;
	private final String mediaType;
	private final String folder;
	private final AudioItem[] items;

	/**
	 * -1 means no track is selected.
	 */
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * Used by PlaylistBuilder. A null item array makes an empty playlist (a shell still to be
	 * expanded).
	 */
	Playlist(final String id, final String activityClassName, final String packageName,
			final String albumTitle, final String albumDetailsUrl, final String mediaType,
			final String folder, final AudioItem[] items, final ShuffleMode shuffleMode,
			final RepeatMode repeatMode) {
		this.id = id;
		this.activityClassName = activityClassName;
		this.packageName = packageName;
		this.albumTitle = albumTitle;
		this.albumDetailsUrl = albumDetailsUrl;
		this.mediaType = mediaType;
		this.folder = folder;
		// The array is kept, not copied. A null array becomes empty, so size and index checks
		// never see null.
		this.items = (items == null) ? new AudioItem[0] : items;
		this.shuffleMode = (shuffleMode == null) ? ShuffleMode.SEQUENTIAL : shuffleMode;
		this.repeatMode = (repeatMode == null) ? RepeatMode.OFF : repeatMode;
	}

	/**
	 * The playlist a PlaylistSerializer read from its file. The context supplies the package name
	 * when the file holds none.
	 */
	Playlist(final PlaylistSerializer serializer, final Context context) {
		this(serializer.id, serializer.activityClassName,
				(serializer.packageName == null || serializer.packageName.length() == 0)
						? context.getPackageName() : serializer.packageName,
				serializer.albumTitle, serializer.albumDetailsUrl, serializer.mediaType,
				serializer.folder, serializer.items, serializer.shuffleMode,
				serializer.repeatMode);
		// Index and state go through their setters: a saved index past the items becomes -1, and
		// the playing flags match the restored state.
		setCurrentIndex(serializer.currentIndex);
		setPlayerState(serializer.playerState);
	}

	private Playlist(final Parcel parcel) {
		id = parcel.readString();
		activityClassName = parcel.readString();
		packageName = parcel.readString();
		albumTitle = parcel.readString();
		albumDetailsUrl = parcel.readString();
		mediaType = parcel.readString();
		folder = parcel.readString();
		// items is never null when written, so the array read back is not null either.
		items = parcel.createTypedArray(AudioItem.CREATOR);
		// The index is taken as written, without the range check setCurrentIndex does.
		currentIndex = parcel.readInt();
		// valueOf throws on a name that is not a constant, so both sides must share the enum
		// names.
		playerState = PlayerState.valueOf(parcel.readString());
		shuffleMode = ShuffleMode.valueOf(parcel.readString());
		repeatMode = RepeatMode.valueOf(parcel.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(id);
		parcel.writeString(activityClassName);
		parcel.writeString(packageName);
		parcel.writeString(albumTitle);
		parcel.writeString(albumDetailsUrl);
		parcel.writeString(mediaType);
		parcel.writeString(folder);
		// Fields are written in the order the parcel constructor reads them; changing one side
		// alone breaks unparcelling.
		parcel.writeTypedArray(items, flags);
		parcel.writeInt(currentIndex);
		// Enums go by name rather than ordinal, so reordering constants is harmless but renaming
		// them is not.
		parcel.writeString(playerState.name());
		parcel.writeString(shuffleMode.name());
		parcel.writeString(repeatMode.name());
	}

	/**
	 * This app's playlist is a shell that Podcast7383_PlaylistManager expands from the episode
	 * arrays in the resources, so it is expandable whenever those list any episode.
	 */
	static boolean isExpandable(final Context context) {
		try {
			Resources resources = context.getResources();
			// A missing array resource counts as not expandable rather than failing.
			return resources.getStringArray(R.array.Podcast7383_track_files).length > 0;
		} catch (final Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * A comparison keeps no state, so there is nothing to reset.
	 */
	static void beginCompare() {
	}

	/**
	 * True when the other is a Playlist with the same id, the same items in the same order and
	 * the same current index.
	 */
	boolean isIdenticalTo(final Object other) {
		// Null is not a Playlist, so it gives false.
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Player state, shuffle mode and repeat mode are not compared.
		boolean identical = isSamePlaylist(playlist) && currentIndex == playlist.currentIndex
				&& items.length == playlist.items.length;
		for (int i = 0; identical && i < items.length; ++i) {
			// Items are compared pairwise in order; the loop stops at the first difference.
			identical = items[i].isSameItem(playlist.items[i]);
		}
		return identical;
	}

	String getId() {
		return id;
	}

	/**
	 * The activity that shows one episode of this playlist.
	 */
	String getActivityClassName() {
		return activityClassName;
	}

	String getPackageName() {
		return packageName;
	}

	String getAlbumTitle() {
		return albumTitle;
	}

	String getAlbumDetailsUrl() {
		return albumDetailsUrl;
	}

	String getMediaType() {
		return mediaType;
	}

	/**
	 * Folder part of the id; local items that are assets live under it.
	 */
	String getFolder() {
		return folder;
	}

	int getSize() {
		return items.length;
	}

	boolean isValidIndex(final int index) {
		return index >= 0 && index < items.length;
	}

	/**
	 * Null for an index the playlist has no item for.
	 */
	AudioItem getItem(final int index) {
		return isValidIndex(index) ? items[index] : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getItemFileName(final int index) {
		AudioItem item = getItem(index);
		// Null both for an index with no item and for an item whose file name is null.
		return (item == null) ? null : item.getFileName();
	}

	/**
	 * -1 when no track is selected.
	 */
	int getCurrentIndex() {
		return currentIndex;
	}

	boolean isCurrentIndex(final int index) {
		// -1 never matches, even when -1 is passed.
		return currentIndex != -1 && currentIndex == index;
	}

	/**
	 * An invalid index selects nothing (-1). The playing flag moves to the new current item.
	 */
	void setCurrentIndex(final int index) {
		// Example: with 3 items, 3 or -5 gives -1, and 2 stays 2.
		currentIndex = isValidIndex(index) ? index : -1;
		applyPlayingFlags();
	}

	int indexOf(final AudioItem item) {
		for (int i = 0; i < items.length; ++i) {
			// The first match wins when an item appears twice.
			if (items[i].isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfFileName(final String fileName) {
		if (fileName != null) {
			for (int i = 0; i < items.length; ++i) {
				// File names must match exactly; a null name matches nothing.
				if (fileName.equals(items[i].getFileName())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * True when the playlist's id is the given one.
	 */
	boolean contains(final String playlistId) {
		return id != null && id.equals(playlistId);
	}

	boolean isSamePlaylist(final Playlist other) {
		// A playlist with no id matches none, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Selects the track after the current one and tells whether there is one. With no track
	 * selected it is the first. ONE_TRACK keeps the track for any trigger but a MANUAL one; at the
	 * last track ALL_TRACKS and ONE_TRACK wrap to the first while OFF stops there and returns
	 * false.
	 */
	boolean moveToNext(final TriggerMode trigger) {
		// An empty playlist never moves, whatever the modes.
		if (items.length == 0) {
			return false;
		}
		if (currentIndex == -1) {
			setCurrentIndex(0);
			return true;
		}
		// Repeating one track keeps the index for automatic triggers; a MANUAL skip still
		// advances.
		if (repeatMode == RepeatMode.ONE_TRACK && trigger != TriggerMode.MANUAL) {
			return true;
		}
		// Example: with 3 items, 0 goes to 1 and 1 to 2, and 2 wraps to 0 unless repeat is OFF.
		if (currentIndex + 1 < items.length) {
			setCurrentIndex(currentIndex + 1);
			return true;
		}
		if (repeatMode == RepeatMode.OFF) {
			return false;
		}
		setCurrentIndex(0);
		return true;
	}

	/**
	 * Selects the track before the current one; with no track selected it is the first. At the
	 * first track OFF stops (false) and the other modes wrap to the last track.
	 */
	boolean moveToPrevious() {
		if (items.length == 0) {
			return false;
		}
		// As in moveToNext, no selection starts at the first track, not the last.
		if (currentIndex == -1) {
			setCurrentIndex(0);
			return true;
		}
		if (currentIndex > 0) {
			setCurrentIndex(currentIndex - 1);
			return true;
		}
		if (repeatMode == RepeatMode.OFF) {
			return false;
		}
		// ONE_TRACK gets no special case here and wraps like ALL_TRACKS.
		setCurrentIndex(items.length - 1);
		return true;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * The current item is flagged playing while the player is Playing or Preparing; every other
	 * item is not.
	 */
	void setPlayerState(final PlayerState state) {
		// Null counts as Stopped, which clears every playing flag.
		playerState = (state == null) ? PlayerState.Stopped : state;
		applyPlayingFlags();
	}

	ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	/**
	 * Only recorded: playback walks the tracks in turn whatever the mode.
	 */
	void setShuffleMode(final ShuffleMode mode) {
		shuffleMode = (mode == null) ? ShuffleMode.SEQUENTIAL : mode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(final RepeatMode mode) {
		repeatMode = (mode == null) ? RepeatMode.OFF : mode;
	}

	private void applyPlayingFlags() {
		// Preparing counts as active, so the item is marked while it loads.
		boolean active = playerState == PlayerState.Playing
				|| playerState == PlayerState.Preparing;
		for (int i = 0; i < items.length; ++i) {
			// Every item is rewritten, so after this call at most one item is flagged playing.
			items[i].setPlaying(active && i == currentIndex);
		}
	}

}
