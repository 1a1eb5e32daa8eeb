package com.garvalix.oromigna.translation.mp3.islamic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache kept by AudioCacheService: a map from URL to CacheItem. It travels between the
 * service and AudioCacheSaver / AudioCacheLoader as a Parcelable and is stored on disk by
 * write / read. Every status change is reported to the listener, which is never parcelled.
 *
 * Methods are synchronized: LoadCacheTask checks entries from a background thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * Shared empty cache; AudioCacheService never sets a listener on it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/* Version of the stored format written by write */
	private static final int FORMAT_VERSION = 1;

	/**
	 * Insertion order: write and writeToParcel emit entries in the order URLs were first stored.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Fields come in writeToParcel's order; an unknown status name reads as NONE, a null path as
	 * "".
	 */
	private AudioCacheMap(Parcel in) {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			CacheItem item = new CacheItem();
			item.status = toStatus(in.readString());
			item.value = in.readInt();
			item.flag = in.readInt() != 0;
			item.filePath = nonNull(in.readString());
			items.put(key, item);
		}
	}

	/**
	 * The path in the cache directory for a URL: the directory, then the URL's last path segment
	 * with every character but letters, digits, '.', '-' and '_' replaced by '_'.
	 *
	 * @return the file path, or an empty string for an empty URL
	 */
	static String cacheFilePath(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		String name = Uri.parse(url).getLastPathSegment();
		if (name != null) {
			name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		// No usable name (e.g. "http://host/" or "..") falls back to one made from the URL.
		if (name == null || name.length() == 0 || name.matches("\\.*")) {
			// The same URL always maps to the same name, as String.hashCode is fixed for a given
			// string.
			name = "audio_" + Integer.toHexString(url.hashCode());
		}
		return cacheDirectory() + "/" + name;
	}

	private static String cacheDirectory() {
		// On external storage, not in the app-private files directory where the saved map itself
		// lives.
		return new File(Environment.getExternalStorageDirectory(), "Podcast7383/cache").getPath();
	}

	private static CacheStatus toStatus(String name) {
		try {
			// valueOf throws for a name not in CacheStatus; that also reads as NONE.
			return (name != null) ? CacheStatus.valueOf(name) : CacheStatus.NONE;
		} catch (IllegalArgumentException e) {
			return CacheStatus.NONE;
		}
	}

	private static String nonNull(String s) {
		return (s != null) ? s : "";
	}

	/* Returns the entry for the URL, adding an empty one when it is unknown. */
	private CacheItem obtain(String path) {
		// Only setters call this, so reads never add entries.
		CacheItem item = items.get(path);
		if (item == null) {
			item = CacheItem.empty();
			items.put(path, item);
		}
		return item;
	}

	/* Sets the status and tells the listener when it changed. */
	private void changeStatus(String path, CacheItem item, CacheStatus status) {
		// A null status is stored as NONE, so statuses set here are never null.
		if (status == null) {
			status = CacheStatus.NONE;
		}
		// Setting the status it already has makes no callback.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				// Called while this map's lock is held, on the setter's thread.
				listener.onStatusChanged(path, status);
			}
		}
	}

	@Override
	public synchronized CacheItem getItem(String path) {
		CacheItem item = items.get(path);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory();
	}

	@Override
	public synchronized void setListener(CacheListener l) {
		listener = l;
	}

	@Override
	public synchronized void setItemValue(String path, int value) {
		// Every setter ignores a null URL.
		if (path != null) {
			obtain(path).value = value;
		}
	}

	@Override
	public synchronized void setItemValueWithStatus(String path, int value, CacheStatus status) {
		if (path != null) {
			CacheItem item = obtain(path);
			item.value = value;
			changeStatus(path, item, status);
		}
	}

	@Override
	public synchronized void setStatus(String path, CacheStatus status) {
		if (path != null) {
			changeStatus(path, obtain(path), status);
		}
	}

	@Override
	public synchronized CacheStatus getStatus(String path) {
		CacheItem item = items.get(path);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized void setFilePath(String path, String filepath) {
		if (path != null) {
			obtain(path).filePath = nonNull(filepath);
		}
	}

	@Override
	public synchronized String getFilePath(String path) {
		CacheItem item = items.get(path);
		return (item != null) ? item.filePath : "";
	}

	@Override
	public synchronized String getFileName(String path) {
		String filepath = getFilePath(path);
		return (filepath.length() > 0) ? new File(filepath).getName() : "";
	}

	@Override
	public String createFilePath(String path) {
		return cacheFilePath(path);
	}

	@Override
	public synchronized void setItemFlag(String path, boolean value) {
		if (path != null) {
			obtain(path).flag = value;
		}
	}

	@Override
	public synchronized boolean contains(String path) {
		// True for any entry, even one that only has a value set.
		return items.containsKey(path);
	}

	@Override
	public synchronized boolean isCached(String path) {
		CacheItem item = items.get(path);
		return (item != null) && item.flag;
	}

	@Override
	public synchronized int getProgress(String path) {
		CacheItem item = items.get(path);
		// -1 tells an unknown URL from a stored 0.
		return (item != null) ? item.value : -1;
	}

	/**
	 * Writes the entries (not the listener) to a stream; AudioCacheSaver stores them this way.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// The version comes first so read can refuse another layout.
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
			// encoded bytes.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.value);
			out.writeBoolean(item.flag);
			out.writeUTF(item.filePath);
		}
	}

	/**
	 * Reads a cache written by write.
	 *
	 * @throws IOException when the stream ends early or holds another format
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version != FORMAT_VERSION) {
			throw new IOException("Unknown cache format " + version);
		}
		int count = in.readInt();
		// A count larger than the data present ends in EOFException inside the loop.
		if (count < 0) {
			throw new IOException("Invalid cache size " + count);
		}
		AudioCacheMap map = new AudioCacheMap();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.status = toStatus(in.readUTF());
			item.value = in.readInt();
			item.flag = in.readBoolean();
			item.filePath = in.readUTF();
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The layout must match the Parcel constructor field for field.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.value);
			dest.writeInt(item.flag ? 1 : 0);
			dest.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
