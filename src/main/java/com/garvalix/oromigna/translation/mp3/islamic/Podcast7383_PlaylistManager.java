/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and answers each
 * request with a broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. LOAD
 * reads through a PlaylistSerializer. EXPAND fills a PlaylistBuilder from four string-array
 * resources, and SAVE, or EXPAND when saving is asked for, writes through a serializer. Each step
 * records its PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status checks can read it from any component. A CANCEL request is handled in onStartCommand on
 * the main thread, which flags the serializer and builder the worker thread is using.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7383_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * mirrors the value setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Created on the worker thread for each EXPAND, and cancelled from onStartCommand or onDestroy
	 * on the main thread.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Replaced on each load or save so that onStartCommand and onDestroy can mark the current one
	 * cancelled.
	 */
	private volatile PlaylistSerializer serializer;
	/**
	 * Set by a CANCEL start request; onHandleIntent checks it during LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

	public Podcast7383_PlaylistManager() {
		super("Podcast7383_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when the read finished without cancellation or error and
	 * the playlist is young enough; otherwise returns null, recording STALE, NOT_FOUND or
	 * ERROR_LOADING for those cases.
	 */
	private Playlist loadSavedPlaylist(final String filename,
			final long maxAgeMilliseconds) {

		Playlist playlist = null;

		// Kept in the field so that a CANCEL arriving during the read can reach it.
		serializer = new PlaylistSerializer();

		if (serializer != null) {

			try {

				// Taken before the load, so time spent reading does not count toward the age.
				long systemTime = System.currentTimeMillis();

				serializer.load(this, filename);

				// A read cancelled midway leaves playlist null and status as it was;
				// onHandleIntent then sees the cancelled serializer.
				if (!serializer.isCancelled()) {

					boolean error = serializer.state == SerializerState.ERROR;

					if (!error) {

						// Example: with the default maximum of 86,400,000 ms, a file saved
						// 90,000,000 ms ago is stale and one saved an hour ago is fresh; a saved
						// time later than now gives a negative age, which is also stale.
						long age = systemTime - serializer.savedTime;

						// a non-positive maximum age accepts any saved playlist
						if (maxAgeMilliseconds > 0
								&& (age < 0 || age > maxAgeMilliseconds)) { // stale
							setStatus(PlaylistStatus.STALE);

						} else {

							playlist = new Playlist(serializer, this);

							setStatus(PlaylistStatus.FRESH);
						}
					}

				}

			} catch (final FileNotFoundException e) {

				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; a missing file is logged only as a warning.
				final String FILE_NOT_FOUND = "File not found, VAVAVOOM: ";
				Log.w("PlaylistManager", FILE_NOT_FOUND + filename);
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	} // loadSavedPlaylist

	/**
	 * Reads the status last persisted by setStatus, so it works from any component even after the
	 * service has stopped, and gives UNKNOWN if nothing was ever stored. valueOf needs the stored
	 * string to be a constant name, which setStatus writes via name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus.
		String name = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager";
		final SharedPreferences prefs = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String KEY_STATUS = "STATUS";
			if (prefs.contains(KEY_STATUS)) {
				String defaultValue = PlaylistStatus.UNKNOWN.name();
				String statusStr = prefs.getString(KEY_STATUS, defaultValue);
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Writes the playlist to an app-private file and broadcasts PLAYLIST_SAVED with the filename;
	 * a null playlist, a null or empty filename, or any IOException instead ends in ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = playlist == null || filename == null
				|| "".equals(filename);

		if (!error) {

			setStatus(PlaylistStatus.SAVING);

			serializer = new PlaylistSerializer(playlist);

			try {

				if (serializer != null) {
					// RUNNING tells onDestroy that a write is in progress.
					serializer.state = SerializerState.RUNNING;

					// try opening the file for writing...
					DataOutputStream dos = null;

					try {
						// With MODE_PRIVATE an existing file of the same name is replaced.
						dos = new DataOutputStream(new BufferedOutputStream(
								this.openFileOutput(filename,
										Context.MODE_PRIVATE)));

						// ...and if/when we succeed in that, have the
						// serializer write the playlist to the DataOutputStream
						serializer.write(dos);
						serializer.state = SerializerState.DONE;

					} catch (final IOException e) {
						// Rethrown so the outer catch turns it into ERROR_SAVING once the finally
						// block has closed the stream.
						serializer.state = SerializerState.ERROR;
						throw e;

					} finally {
						if (dos != null) {
							// The stream is flushed and closed even on failure, so buffered bytes
							// reach the file; it is closed even if the flush throws. An IOException
							// of either lands in the outer catch.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}

					// Reached only when the write, flush and close all succeeded; the status is
					// set before the broadcast so that receivers calling getStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);

					final Intent outgoingIntent = new Intent();
					outgoingIntent
							.setAction("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_SAVED");
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent
							.putExtra(
									"com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(outgoingIntent);
				}

			} catch (final IOException e) {
				e.printStackTrace();
				error = true;
			}

		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is set first because broadcastError copies the current status into its
			// extra.
			broadcastError(filename, null);
		}

	} // savePlaylist

	/**
	 * Updates the field and persists the name under STATUS; commit writes synchronously, so the
	 * value is stored before any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		// ...and remember it
		String name = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager";
		final SharedPreferences prefs = getSharedPreferences(name,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = null;

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				String KEY_STATUS = "STATUS";
				String value = status.name();
				editor.putString(KEY_STATUS, value);
				editor.commit();
			}
		}

	} // setStatus

	/**
	 * Sends the ERROR broadcast with the current status and whichever of filename and playlist ID
	 * are non-null; every caller sets the status beforehand.
	 */
	private void broadcastError(String filename, String playlistID) {

		final Intent intent = new Intent();
		String errorAction = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.ERROR";
		intent.setAction(errorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		String extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.STATUS";
		intent.putExtra(extraKey, status.name());

		if (null != filename) {
			extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
			intent.putExtra(extraKey, filename);
		}

		if (null != playlistID) {
			extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST_ID";
			intent.putExtra(extraKey, playlistID);
		}

		sendBroadcast(intent);
	}

	/**
	 * Busy while a load, an expansion or a save is under way.
	 */
	static boolean isBusy(final ContextWrapper contextWrapper) {
		// Uses the persisted status rather than the field, so it reflects the last recorded step
		// even when no service instance is running.
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				|| status == PlaylistStatus.SAVING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// An expansion also counts as loading here.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This check works for both saving and expanding.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A serializer still pending or running is marked cancelled unless a save is under way,
		// which lets a save finish; the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && serializer != null) {
			final boolean pending = serializer.state == SerializerState.PENDING;
			final boolean running = serializer.state == SerializerState.RUNNING;
			if (pending || running) {
				serializer.state = SerializerState.CANCELLED;
			}
		}

		if (playlistBuilder != null) {
			final boolean pending = playlistBuilder.isPending();
			final boolean running = playlistBuilder.isRunning();
			if (pending || running) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOAD needs a non-empty FILENAME extra. MAX_AGE_MILLISECS defaults to a day, and a
			// value of zero or less accepts any age.
			if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Persisted before any work starts, so isBusy and isLoading report it at once.
				setStatus(PlaylistStatus.LOADING);

				String extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
				final String filename = intent.getStringExtra(extraString);

				extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.MAX_AGE_MILLISECS";
				final long maxAgeMilliseconds = intent.getLongExtra(
						extraString, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					final Playlist playlist = loadSavedPlaylist(filename,
							maxAgeMilliseconds);
					// Both the service flag and the serializer's own state are checked, since a
					// CANCEL sets each of them.
					boolean loadCancelled = cancelled
							|| serializer != null && serializer.isCancelled();

					boolean builderCancelled = playlistBuilder != null
							&& playlistBuilder.isCancelled();

					if (loadCancelled || builderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						// On success the status stays FRESH from loadSavedPlaylist, and the
						// playlist travels as a parcelable extra.
						final Intent outgoingIntent = new Intent();
						String broadcastAction = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_LOADED";
						outgoingIntent.setAction(broadcastAction);
						outgoingIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						String extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST";
						outgoingIntent.putExtra(extraKey, playlist);

						extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
						outgoingIntent.putExtra(extraKey, filename);

						sendBroadcast(outgoingIntent);

					} else {

						// The STATUS extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						final Intent outgoingIntent = new Intent();
						String broadcastAction = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
						outgoingIntent.setAction(broadcastAction);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

						String extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.STATUS";
						outgoingIntent.putExtra(extraKey, status.name());

						extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
						outgoingIntent.putExtra(extraKey, filename);

						sendBroadcast(outgoingIntent);
					}
				}

			} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = intent
						.getParcelableExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST");

				// With no playlist to expand, the error broadcast carries neither a filename nor
				// an ID.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String playlistID = playlist.getId();

					// which resources to hydrate this playlist with
					String extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILES_RES_ID";
					// Each ID is 0 when its extra is absent; the four arrays are passed together
					// to setTracks.
					int filesResID = intent.getIntExtra(extraString, 0);
					extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.TITLES_RES_ID";
					int titlesResID = intent.getIntExtra(extraString, 0);
					extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					int descriptionsResID = intent.getIntExtra(extraString, 0);
					extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					int trackTypesResID = intent.getIntExtra(extraString, 0);

					// and optionally remember them for next time
					extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
					final String filename = intent.getStringExtra(extraString);
					// A missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist expandedPlaylist = null;

					// A CANCEL received before the build starts skips the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());

					} else if (playlist != null) {
						final Resources systemResources = getResources();

						if (systemResources != null) {

							// Stored in the field so that a CANCEL arriving during the build can
							// cancel it.
							playlistBuilder = new PlaylistBuilder(
									playlist.getId(),
									playlist.getActivityClassName());

							if (playlistBuilder != null) {
								final String[] files = systemResources
										.getStringArray(filesResID);
								final String[] titles = systemResources
										.getStringArray(titlesResID);
								final String[] descriptions = systemResources
										.getStringArray(descriptionsResID);
								final String[] trackTypes = systemResources
										.getStringArray(trackTypesResID);

								// The album fields are copied from the incoming playlist, and the
								// tracks come from the resource arrays.
								expandedPlaylist = playlistBuilder
										.setPackageName(playlist.getPackageName())
										.setAlbumTitle(playlist.getAlbumTitle())
										.setAlbumDetailsUrl(playlist.getAlbumDetailsUrl())
										.setMediaType(playlist.getMediaType())
										.setTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A builder cancelled during the build is reported as CANCELLED_EXPANDING even
					// if build returned a playlist.
					final boolean builderCancelled = playlistBuilder != null
							&& playlistBuilder.isCancelled();

					if (builderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						final Intent outgoingIntent = new Intent();
						String broadcastAction = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
						outgoingIntent.setAction(broadcastAction);
						outgoingIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						String extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST";
						outgoingIntent.putExtra(extraKey, expandedPlaylist);

						extraKey = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST_ID";
						outgoingIntent.putExtra(extraKey,
								expandedPlaylist.getId());

						sendBroadcast(outgoingIntent);

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else if (!cancelled) {
						// Skipped when cancelled, because the earlier branch already reported that
						// case.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);

					}
				}

			} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist checks the playlist and the filename itself and reports any
				// problem.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = intent
						.getParcelableExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST");

				String extraString = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME";
				final String filename = intent.getStringExtra(extraString);

				savePlaylist(playlist, filename);

			} else if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.CANCEL"
					.equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued for
	 * onHandleIntent, so a CANCEL takes effect while another request is still being handled. Every
	 * intent, CANCEL included, is still handed on to IntentService.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.CANCEL"
					.equals(action)) {

				cancelled = true;

				if (serializer != null) {
					serializer.state = SerializerState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation of pending or running work.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
