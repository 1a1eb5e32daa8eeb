package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A playlist's saved form. Made from a Playlist it writes it, with the time of writing, to a
 * DataOutputStream; made empty it loads such a file from the app's private files, and
 * new Playlist(serializer, context) turns what it read back into the playlist.
 * The state may be set to CANCELLED from another thread; a load then stops between items.
 */
class PlaylistSerializer {

	/** First bytes of the file ("P738"), so a file of another kind is refused. */
	private static final int MAGIC = 0x50373338;

	/**
	 * Files of any other version are refused; changing the layout needs a new value.
	 */
	private static final byte VERSION = 1;

	/**
	 * volatile because cancel is set from another thread and checked between items.
	 */
	volatile SerializerState state = SerializerState.PENDING;

	/** Id of the playlist written or read. */
	String id;

	/** System time in milliseconds when the file was written. */
	long savedTime;

	String activityClassName;
	String packageName;
	String albumTitle;
	String albumDetailsUrl;
	String mediaType;
	String folder;
	AudioItem[] items;
	int currentIndex = -1;
	PlayerState playerState = PlayerState.Stopped;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * An empty serializer, to load a saved playlist into.
	 */
	PlaylistSerializer() {
	}

	/**
	 * A serializer holding the given playlist, to write it.
	 */
	PlaylistSerializer(final Playlist playlist) {
		id = playlist.getId();
		activityClassName = playlist.getActivityClassName();
		packageName = playlist.getPackageName();
		albumTitle = playlist.getAlbumTitle();
		albumDetailsUrl = playlist.getAlbumDetailsUrl();
		mediaType = playlist.getMediaType();
		folder = playlist.getFolder();
		int size = playlist.getSize();
		// A new array, but it holds the playlist's own item objects.
		items = new AudioItem[size];
		for (int i = 0; i < size; ++i) {
			items[i] = playlist.getItem(i);
		}
		currentIndex = playlist.getCurrentIndex();
		playerState = playlist.getPlayerState();
		shuffleMode = playlist.getShuffleMode();
		repeatMode = playlist.getRepeatMode();
	}

	boolean isCancelled() {
		return state == SerializerState.CANCELLED;
	}

	/**
	 * Reads the app-private file written by write. Throws FileNotFoundException when there is no
	 * such file, and IOException (state ERROR) when it cannot be read or is not a playlist.
	 * Does nothing once cancelled.
	 */
	void load(final Context context, final String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		state = SerializerState.RUNNING;

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

			// Checked first, so a file of another kind fails at once with IOException.
			if (dis.readInt() != MAGIC) {
				throw new IOException("Not a playlist file: " + filename);
			}
			byte version = dis.readByte();
			if (version != VERSION) {
				throw new IOException("Unknown playlist file version " + version + ": " + filename);
			}

			// Fields follow in the order write puts them; reading must match it field for field.
			savedTime = dis.readLong();
			id = readString(dis);
			activityClassName = readString(dis);
			packageName = readString(dis);
			albumTitle = readString(dis);
			albumDetailsUrl = readString(dis);
			mediaType = readString(dis);
			folder = readString(dis);
			currentIndex = dis.readInt();
			// An unknown name throws IllegalArgumentException, which is turned into IOException
			// below.
			playerState = PlayerState.valueOf(dis.readUTF());
			shuffleMode = ShuffleMode.valueOf(dis.readUTF());
			repeatMode = RepeatMode.valueOf(dis.readUTF());

			int count = dis.readInt();
			// A negative count can only come from a damaged file.
			if (count < 0) {
				throw new IOException("Bad item count " + count + ": " + filename);
			}
			AudioItem[] loaded = new AudioItem[count];
			for (int i = 0; i < count; ++i) {
				// A cancel returns normally, leaving items and the CANCELLED state as they are;
				// finally still closes the stream.
				if (isCancelled()) {
					return;
				}
				loaded[i] = readItem(dis);
			}
			// Items are set only after all were read, but header fields read earlier stay set even
			// when an item fails.
			items = loaded;

			// A cancel during the last item keeps CANCELLED rather than DONE.
			if (!isCancelled()) {
				state = SerializerState.DONE;
			}

		} catch (final IOException e) {
			// FileNotFoundException included: the caller tells "no file" from "bad file" by it
			state = SerializerState.ERROR;
			throw e;

		} catch (final IllegalArgumentException e) {
			// a state or mode name that is not a constant
			state = SerializerState.ERROR;
			throw new IOException("Bad playlist file: " + filename, e);

		} finally {
			if (dis != null) {
				dis.close();
			}
		}
	}

	/**
	 * Writes the playlist held since construction, stamped with the current time (savedTime).
	 * The caller opens, flushes and closes the stream.
	 */
	void write(final DataOutputStream dos) throws IOException {
		// savedTime is stamped even when the writing then fails.
		savedTime = System.currentTimeMillis();

		dos.writeInt(MAGIC);
		dos.writeByte(VERSION);
		dos.writeLong(savedTime);
		writeString(dos, id);
		writeString(dos, activityClassName);
		writeString(dos, packageName);
		writeString(dos, albumTitle);
		writeString(dos, albumDetailsUrl);
		writeString(dos, mediaType);
		writeString(dos, folder);
		dos.writeInt(currentIndex);
		dos.writeUTF(playerState.name());
		dos.writeUTF(shuffleMode.name());
		dos.writeUTF(repeatMode.name());

		// A null items array is written as zero items.
		AudioItem[] list = (items == null) ? new AudioItem[0] : items;
		dos.writeInt(list.length);
		for (AudioItem item : list) {
			writeItem(dos, item);
		}
	}

	private static AudioItem readItem(final DataInputStream dis) throws IOException {
		String fileUrl = dis.readUTF();
		String title = dis.readUTF();
		String description = dis.readUTF();
		PlayMode playMode = PlayMode.valueOf(dis.readUTF());
		String artist = dis.readUTF();
		String album = dis.readUTF();
		String year = dis.readUTF();
		String author = dis.readUTF();
		String subtitle = dis.readUTF();
		String dateText = dis.readUTF();
		// Read in the same order writeItem writes.
		int durationSeconds = dis.readInt();
		return new AudioItem(fileUrl, title, description, playMode, artist, album, year,
				author, subtitle, dateText, durationSeconds);
	}

	private static void writeItem(final DataOutputStream dos, final AudioItem item)
			throws IOException {
		// writeUTF throws NullPointerException on null, so every item field must be non-null here,
		// unlike the playlist's own strings.
		dos.writeUTF(item.getFileUrl());
		dos.writeUTF(item.getTitle());
		dos.writeUTF(item.getDescription());
		dos.writeUTF(item.getPlayMode().name());
		dos.writeUTF(item.getArtist());
		dos.writeUTF(item.getAlbum());
		dos.writeUTF(item.getYear());
		dos.writeUTF(item.getAuthor());
		dos.writeUTF(item.getSubtitle());
		dos.writeUTF(item.getDateText());
		dos.writeInt(item.getDurationSeconds());
	}

	/** A null string is written as a false flag alone. */
	private static void writeString(final DataOutputStream dos, final String value)
			throws IOException {
		// The flag carries null through the round trip, which writeUTF alone cannot.
		dos.writeBoolean(value != null);
		if (value != null) {
			// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
			dos.writeUTF(value);
		}
	}

	private static String readString(final DataInputStream dis) throws IOException {
		// A true flag is followed by the string; a false flag has nothing after it.
		return dis.readBoolean() ? dis.readUTF() : null;
	}

}
