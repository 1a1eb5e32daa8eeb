package com.garvalix.oromigna.translation.mp3.islamic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: its file (an http URL, or a local path or asset name), its texts and
 * the way it is played. The playing flag is set by Playlist.setPlayerState on the current item.
 */
public class AudioItem implements Parcelable {

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(final Parcel parcel) {
			return new AudioItem(parcel);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	private final String fileUrl;
	private final String title;
	private final String description;
	private final PlayMode playMode;
	private final String artist;
	private final String album;
	private final String year;
	private final String author;
	private final String subtitle;
	private final String dateText;
	private final int durationSeconds;
	private boolean playing;

	/**
	 * Null texts become "", a null play mode STREAM, a negative duration 0 (unknown).
	 */
	AudioItem(final String fileUrl, final String title, final String description,
			final PlayMode playMode, final String artist, final String album,
			final String year, final String author, final String subtitle,
			final String dateText, final int durationSeconds) {
		// Texts are never null, so isSameItem and the getters need no null checks.
		this.fileUrl = (fileUrl == null) ? "" : fileUrl;
		this.title = (title == null) ? "" : title;
		this.description = (description == null) ? "" : description;
		this.playMode = (playMode == null) ? PlayMode.STREAM : playMode;
		this.artist = (artist == null) ? "" : artist;
		this.album = (album == null) ? "" : album;
		this.year = (year == null) ? "" : year;
		this.author = (author == null) ? "" : author;
		this.subtitle = (subtitle == null) ? "" : subtitle;
		this.dateText = (dateText == null) ? "" : dateText;
		// For example -5 is stored as 0, the same as unknown.
		this.durationSeconds = (durationSeconds < 0) ? 0 : durationSeconds;
	}

	/**
	 * An item known only by the playlist's resources: file, title, description and play mode.
	 */
	AudioItem(final String fileUrl, final String title, final String description,
			final PlayMode playMode) {
		this(fileUrl, title, description, playMode, "", "", "", "", "", "", 0);
	}

	/**
	 * Reads in writeToParcel's order; the fields were never null when written, so none are null
	 * here.
	 */
	private AudioItem(final Parcel parcel) {
		fileUrl = parcel.readString();
		title = parcel.readString();
		description = parcel.readString();
		// The play mode travels by name, so a parcel holding a name PlayMode no longer has makes
		// valueOf throw.
		playMode = PlayMode.valueOf(parcel.readString());
		artist = parcel.readString();
		album = parcel.readString();
		year = parcel.readString();
		author = parcel.readString();
		subtitle = parcel.readString();
		dateText = parcel.readString();
		durationSeconds = parcel.readInt();
		// The playing flag is parcelled too, though isSameItem ignores it.
		playing = parcel.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(fileUrl);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(playMode.name());
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
		parcel.writeString(author);
		parcel.writeString(subtitle);
		parcel.writeString(dateText);
		parcel.writeInt(durationSeconds);
		parcel.writeInt(playing ? 1 : 0);
	}

	/**
	 * Both null counts as the same; one null does not.
	 */
	static boolean isSame(final AudioItem a, final AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameItem(b);
	}

	/**
	 * Same file and same title; texts that only a later download could fill in are not compared.
	 */
	boolean isSameItem(final AudioItem other) {
		// "a.mp3" titled "One" and "a.mp3" titled "Two" are different items.
		return other != null && fileUrl.equals(other.fileUrl) && title.equals(other.title);
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	String getAuthor() {
		return author;
	}

	String getSubtitle() {
		return subtitle;
	}

	String getDescription() {
		return description;
	}

	String getDateText() {
		return dateText;
	}

	/**
	 * 0 when the duration is unknown.
	 */
	int getDurationSeconds() {
		return durationSeconds;
	}

	/**
	 * The file as the playlist lists it; for this podcast the episode's URL.
	 */
	String getFileName() {
		return fileUrl;
	}

	String getFileUrl() {
		return fileUrl;
	}

	PlayMode getPlayMode() {
		return playMode;
	}

	private boolean isHttp() {
		// Locale.US keeps the case folding independent of the device language.
		String lower = fileUrl.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Not on the web: a file on the device or an asset of the app.
	 */
	boolean isLocal() {
		return !isHttp();
	}

	/**
	 * A local name that is not an absolute path: an asset under the playlist's folder.
	 */
	boolean isAsset() {
		// "ep1.mp3" is an asset, "/data/ep1.mp3" a device file.
		return isLocal() && !fileUrl.startsWith("/");
	}

	/**
	 * A file on the web that can be fetched whole (a live stream cannot).
	 */
	boolean isAttachment() {
		// An http live stream is neither an attachment nor downloadable.
		return isHttp() && !playMode.isLiveStream();
	}

	boolean isDownloadable() {
		return isAttachment();
	}

	boolean isStreamOnly() {
		return playMode.isLiveStream();
	}

	/**
	 * Nothing to fetch into the cache, so the item is played directly.
	 */
	boolean isUnavailable() {
		// True for local items and for live streams.
		return !isDownloadable();
	}

	boolean isPlaying() {
		return playing;
	}

	void setPlaying(final boolean playing) {
		this.playing = playing;
	}

}
