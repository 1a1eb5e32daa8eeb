package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that makes an episode's audio file the phone's ringtone,
 * notification sound or alarm sound: it finds the file on disk (the cached
 * download, the item's own path, or a copy of the asset), enters it in the
 * media store with the flag for the type, sets it as the default for the type
 * and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// -1 is no ringtone type, so a missing extra fails isValidType and ends in an ERROR
		// broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		// Stays false whenever any step fails, so every path ends in exactly one broadcast.
		boolean done = false;
		try {
			if ((audioItem != null) && isValidType(type)) {
				File file = findFile(audioItem, folder);
				if (file != null) {
					Uri uri = storeInMediaStore(file, audioItem, type);
					if (uri != null) {
						RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
						done = true;
					}
				}
			}
		} catch (SecurityException e) {
			// WRITE_SETTINGS not granted, or the media store refused the file
			Log.w(TAG, "Unable to set the sound: " + e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to set the sound: " + e);
		}

		Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits the broadcast to this app. The type is echoed so the receiver knows
		// which sound was set or failed.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(broadcast);
	}

	/**
	 * Only these three types are accepted. Anything else ends in ERROR.
	 */
	private static boolean isValidType(int type) {
		return (type == RingtoneManager.TYPE_RINGTONE) || (type == RingtoneManager.TYPE_NOTIFICATION)
				|| (type == RingtoneManager.TYPE_ALARM);
	}

	/**
	 * The episode's file on disk: its cached download, else the local file it names. An asset
	 * (a name under the playlist folder) is copied to the cache directory first, as the media
	 * store can only point at files.
	 *
	 * @return the file, or null when there is none
	 */
	private File findFile(AudioItem audioItem, String folder) {
		String url = audioItem.getFileUrl();
		if ((url == null) || (url.length() == 0)) {
			return null;
		}

		// The cache path is also where an asset gets copied, so an asset copied once is found here
		// as cached on later requests.
		File cached = new File(AudioCacheMap.cacheFilePath(url));
		if (cached.isFile()) {
			return cached;
		}

		if (audioItem.isLocal()) {
			if (audioItem.isAsset()) {
				// With no folder, the URL itself is the asset name. For example, folder "audio"
				// and url "a.mp3" open "audio/a.mp3".
				String assetName = ((folder == null) || (folder.length() == 0)) ? (url) : (folder + "/" + url);
				return copyAsset(assetName, cached);
			}
			File local = new File(url);
			if (local.isFile()) {
				return local;
			}
		}
		return null;
	}

	/**
	 * Copies the asset to target and returns target, or null when the copy fails.
	 */
	private File copyAsset(String assetName, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = target.getParentFile();
			// If the cache folder is missing and cannot be made, there is nothing to copy into.
			if ((parent != null) && !parent.isDirectory() && !parent.mkdirs()) {
				return null;
			}
			in = getAssets().open(assetName);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			// Closed inside the try so a write error on close is caught and the partial file
			// deleted. Clearing out keeps finally from closing it twice.
			out.close();
			out = null;
			return target;
		} catch (IOException e) {
			Log.w(TAG, "Unable to copy asset " + assetName + ": " + e);
			// A partial copy is removed so that a later call does not take it for a complete
			// cached file.
			target.delete();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// already closed
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	/**
	 * Enters the file in the audio media store with the flag for the type, updating its row
	 * when the file is already there. From Android 10 the store takes no file path (_data): the
	 * file is copied through the store into the shared folder of its type (Ringtones/,
	 * Notifications/ or Alarms/).
	 *
	 * @return the file's content URI, or null when the store refused it
	 */
	private Uri storeInMediaStore(File file, AudioItem audioItem, int type) {
		String path = file.getAbsolutePath();
		String flag = (type == RingtoneManager.TYPE_RINGTONE) ? (MediaStore.Audio.Media.IS_RINGTONE)
				: ((type == RingtoneManager.TYPE_NOTIFICATION) ? (MediaStore.Audio.Media.IS_NOTIFICATION)
						: (MediaStore.Audio.Media.IS_ALARM));
		boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		String folder = ((type == RingtoneManager.TYPE_RINGTONE) ? (Environment.DIRECTORY_RINGTONES)
				: ((type == RingtoneManager.TYPE_NOTIFICATION) ? (Environment.DIRECTORY_NOTIFICATIONS)
						: (Environment.DIRECTORY_ALARMS))) + "/";
		Uri contentUri = scoped ? (MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
				: (MediaStore.Audio.Media.getContentUriForPath(path));
		ContentResolver resolver = getContentResolver();

		// -1 means no row exists yet. A found row is updated instead of getting a second entry.
		long id = -1;
		Cursor cursor = scoped ? (resolver.query(contentUri, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
				new String[] { file.getName(), folder }, null))
				: (resolver.query(contentUri, new String[] { MediaStore.Audio.Media._ID },
						MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null));
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put(flag, Boolean.TRUE);
		// Only this type's flag is written to an existing row, so its other flags stay. One file
		// can then be both ringtone and alarm.
		if (id != -1) {
			Uri uri = Uri.withAppendedPath(contentUri, String.valueOf(id));
			return (resolver.update(uri, values, null, null) > 0) ? (uri) : (null);
		}

		String title = audioItem.getTitle();
		if (scoped) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			// IS_PENDING hides the new row from other apps until its bytes are copied. It is
			// cleared after the copy.
			values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(1));
		} else {
			values.put(MediaStore.MediaColumns.DATA, path);
		}
		values.put(MediaStore.MediaColumns.TITLE, ((title != null) && (title.length() > 0)) ? (title) : (file.getName()));
		values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(file.length()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
		String artist = audioItem.getArtist();
		if ((artist != null) && (artist.length() > 0)) {
			values.put(MediaStore.Audio.Media.ARTIST, artist);
		}
		// A new row carries only this type's flag. The other two flags are false, and the row is
		// not marked as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
		values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
		values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
		Uri uri = resolver.insert(contentUri, values);
		if (scoped && (uri != null)) {
			try {
				copyFile(file, resolver.openOutputStream(uri));
			} catch (IOException e) {
				Log.w(TAG, "Unable to copy " + path + " to the media store: " + e);
				// A failed copy deletes the pending row so no empty entry is left in the store.
				resolver.delete(uri, null, null);
				return null;
			}
			ContentValues published = new ContentValues();
			published.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(0));
			resolver.update(uri, published, null, null);
		}
		return uri;
	}

	private static void copyFile(File file, OutputStream out) throws IOException {
		if (out == null) {
			// A null stream from openOutputStream becomes an IOException, so the caller deletes
			// the row.
			throw new IOException("No output stream");
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed here, including the one the caller opened.
			in.close();
			out.close();
		}
	}

	private static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The extension is lowercased before the lookup, so "a.MP3" is looked up as "mp3". No dot,
		// or an unknown extension, gives audio/mpeg.
		String mimeType = (dot >= 0) ? (MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())) : (null);
		return (mimeType != null) ? (mimeType) : ("audio/mpeg");
	}
}
