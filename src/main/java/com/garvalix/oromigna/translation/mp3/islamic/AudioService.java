package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * This class is a Service that plays the tracks of a playlist with a MediaPlayer.
 *
 * A track that is in the cache (downloaded) is played from its file; any other
 * track is streamed from its URL.
 *
 * The following actions are handled by onStartCommand:
 * <ul>
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.START" - nothing but the player type
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY" - extras TRACK_INDEX, SEEK_TO, PLAYER_TYPE
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.PAUSE"
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.STOP"
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.NEXT"
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.audio.action.PREVIOUS"
 * </ul>
 *
 * The following broadcasts are sent, all in the default category:
 * <ul>
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED" - extras STATE, PLAYER_TYPE, CURRENT_ITEM
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED" - extras FILE, SEEK_POSITION (about once a second while playing)
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED" - extra TRACK_INDEX
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED"
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR" - extra ERROR_MESSAGE
 * </ul>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String ACTION_START = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.START";
	static final String ACTION_PLAY = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.PAUSE";
	static final String ACTION_STOP = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.STOP";
	static final String ACTION_NEXT = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.garvalix.oromigna.translation.mp3.islamic.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX";
	static final String EXTRA_SEEK_TO = "com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_TO";
	static final String EXTRA_PLAYER_TYPE = "com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.garvalix.oromigna.translation.mp3.islamic.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.garvalix.oromigna.translation.mp3.islamic.extra.CURRENT_ITEM";
	static final String EXTRA_FILE = "com.garvalix.oromigna.translation.mp3.islamic.extra.FILE";
	static final String EXTRA_SEEK_POSITION = "com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = "com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR";

	/* Interval of the POSITION_CHANGED broadcasts while playing, in milliseconds */
	private static final long POSITION_INTERVAL = 1000;

	private Playlist playlist;
	private MediaPlayer player;

	/* The item the player holds (loaded or being loaded); null when there is none */
	private AudioItem loadedItem;

	private PlayerState playerState = PlayerState.Stopped;
	private boolean prepared;
	private boolean localPlayback;

	/* Cleared by a PAUSE that arrives while preparing, so the prepared track waits */
	private boolean startWhenPrepared = true;

	/* Position to seek to once prepared; -1 for none */
	private int pendingSeek = -1;

	/* Position reported while no prepared player: -1 unknown, 0 after a stop, or the pending seek */
	private int lastPosition = -1;

	/**
	 * Kept from the last bind or start intent carrying EXTRA_PLAYER_TYPE and echoed in
	 * STATE_CHANGED.
	 */
	private int playerType = 0;
	/**
	 * Lets a prepared track start while autoPlay is off; completion clears it before loading the
	 * next track.
	 */
	private boolean userInitiated;
	private boolean autoPlay = true;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String nowPlayingText;

	/**
	 * Posts POSITION_CHANGED on the main looper about once a second while playing.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Runs on the main looper, the thread onStartCommand runs on, so it shares the player fields
	 * without locking.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain ends by itself once not playing; removeCallbacks elsewhere ends it at
			// once.
			if (playerState == PlayerState.Playing && prepared) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Keeps the given playlist (not a copy), so its current index and playing flags follow the player.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The id of the playlist in use, or "" when there is none.
	 */
	String getPlaylistId() {
		String id = (playlist != null) ? playlist.getId() : null;
		return (id != null) ? id : "";
	}

	/**
	 * The playlist's current index, -1 when there is no playlist or no current track.
	 */
	int getTrackIndex() {
		return (playlist != null) ? playlist.getCurrentIndex() : -1;
	}

	/**
	 * The playlist's current item; with no current track, the first item (the one a PLAY without
	 * a track index starts). Null only without a playlist or with an empty one.
	 */
	AudioItem getCurrentItem() {
		if (playlist == null) {
			return null;
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			// getItem(0) is null for an empty playlist, so null still comes back then.
			item = playlist.getItem(0);
		}
		return item;
	}

	/**
	 * Re-reads the playlist after setPlaylist: the playing flags go to the current item only while
	 * the player holds it, and a changed now-playing text is broadcast.
	 */
	void refresh() {
		if (playlist != null) {
			boolean holdsCurrent = (loadedItem != null) && AudioItem.isSame(loadedItem, playlist.getCurrentItem());
			// While the player holds another item the current one shows as stopped, not with the
			// player's state.
			playlist.setPlayerState(holdsCurrent ? playerState : PlayerState.Stopped);
		}
		updateNowPlayingText();
	}

	/**
	 * Stops and releases the player, so the next PLAY starts the track afresh.
	 */
	void resetPlayback() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		loadedItem = null;
		pendingSeek = -1;
		lastPosition = -1;
		startWhenPrepared = true;
		// loadedItem is already null, so setState also marks the playlist stopped.
		setState(PlayerState.Stopped);
	}

	void setUserInitiated(boolean userInitiated) {
		this.userInitiated = userInitiated;
	}

	/**
	 * Whether a prepared track starts by itself; a user-initiated request starts it either way.
	 */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = (mode != null) ? mode : RepeatMode.OFF;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	boolean isPrepared() {
		return prepared && (player != null);
	}

	/**
	 * True while a track is playing, paused or being prepared.
	 */
	boolean isPlaybackActive() {
		return playerState != PlayerState.Stopped;
	}

	/**
	 * True when the player holds a file on the device (a cached download or a local item).
	 */
	boolean isLocalPlayback() {
		return (player != null) && (loadedItem != null) && localPlayback;
	}

	/**
	 * True when the player streams the track from its URL.
	 */
	boolean isStreamingPlayback() {
		return (player != null) && (loadedItem != null) && !localPlayback;
	}

	/**
	 * Position in milliseconds; without a prepared player, 0 after a stop, the pending seek while
	 * preparing, otherwise -1.
	 */
	int getPosition() {
		if (isPrepared()) {
			return player.getCurrentPosition();
		}
		return lastPosition;
	}

	/**
	 * Duration in milliseconds, 0 when not prepared.
	 */
	int getDuration() {
		if (isPrepared()) {
			int duration = player.getDuration();
			// getDuration gives -1 when unknown, as for a live stream; that is reported as 0.
			return (duration > 0) ? duration : 0;
		}
		return 0;
	}

	/**
	 * Seeks the prepared player, or keeps the position for when the track is prepared.
	 */
	void seekTo(int position) {
		if (position < 0) {
			// A negative position seeks to the start.
			position = 0;
		}
		if (isPrepared()) {
			player.seekTo(position);
			// the player reports its old position until the seek completes: report the new one
			broadcastPosition(position);
		} else {
			pendingSeek = position;
			// Set too, so getPosition reports the target while preparing.
			lastPosition = position;
		}
	}

	/**
	 * The title of the track in use, or the "no track" text when nothing plays.
	 */
	String getNowPlayingText() {
		if (isPlaybackActive() && (loadedItem != null)) {
			String title = loadedItem.getTitle();
			// An item with no title shows its file name instead.
			return ((title != null) && (title.length() > 0)) ? title : loadedItem.getFileName();
		}
		return getString(R.string.no_track);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// An intent without the extra keeps the current type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return new ServiceBinder(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null) {
			// Not sticky: a killed service is not restarted with a null intent.
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action)) {
			// -1 in either extra means the current or first track with no seek.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				changeTrack(playlist.moveToNext(TriggerMode.MANUAL));
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				changeTrack(playlist.moveToPrevious());
			}
		}
		return START_NOT_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Updates are cancelled first so none fires against the released player.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		if (playlist != null) {
			// The playlist's flags no longer show a track as playing.
			playlist.setPlayerState(PlayerState.Stopped);
		}
		super.onDestroy();
	}

	/**
	 * Plays the track at index (the current or first one for -1): a paused current track resumes,
	 * any other starts afresh at seekTo (none for -1) once prepared.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An index the playlist rejects falls back to the current index, or 0 when that is
			// rejected too.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (playlist.getCurrentIndex() != index) {
			playlist.setCurrentIndex(index);
		}

		// With the same item held, a paused prepared track resumes, a playing one is left and a
		// preparing one keeps going; anything else is loaded afresh.
		if ((player != null) && AudioItem.isSame(item, loadedItem)) {
			if (playerState == PlayerState.Paused && prepared) {
				startPlayer();
				return;
			} else if (playerState == PlayerState.Playing) {
				return;
			} else if (playerState == PlayerState.Preparing) {
				// Re-arms the start that a PAUSE during preparing had cancelled.
				startWhenPrepared = true;
				return;
			}
		}
		load(item, seekTo);
	}

	/**
	 * Loads the item into a new player and prepares it asynchronously.
	 */
	private void load(AudioItem item, int seekTo) {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();

		// Compared before loadedItem is replaced, so reloading the same item sends no
		// TRACK_CHANGED.
		boolean trackChanged = !AudioItem.isSame(item, loadedItem);
		loadedItem = item;
		// For seekTo 30000 both are 30000; for 0 or -1 there is no pending seek and the position
		// reads 0.
		pendingSeek = (seekTo > 0) ? seekTo : -1;
		lastPosition = (seekTo > 0) ? seekTo : 0;
		startWhenPrepared = true;
		if (trackChanged) {
			broadcastTrackChanged();
		}

		String url = item.getFileUrl();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				localPlayback = true;
				String folder = (playlist != null) ? playlist.getFolder() : null;
				// Example: folder "audio" and file "ep1.mp3" open the asset "audio/ep1.mp3".
				String assetPath = ((folder != null) && (folder.length() > 0)) ? (folder + "/" + url) : url;
				AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// The player needs the descriptor only during setDataSource, so it is closed
					// either way.
					descriptor.close();
				}
			} else if (item.isLocal()) {
				localPlayback = true;
				player.setDataSource(url);
			} else {
				// a downloaded episode plays from the cache, any other is streamed
				String cachePath = AudioCacheMap.cacheFilePath(url);
				// Only a file present at this path counts as downloaded; otherwise the URL is
				// streamed.
				localPlayback = (cachePath != null) && (cachePath.length() > 0) && new File(cachePath).exists();
				player.setDataSource(localPlayback ? cachePath : url);
			}
			// Preparing is set before prepareAsync, since onPrepared starts nothing in any other
			// state.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// loadedItem stays set, so the error message can name the track.
			fail(e.getMessage());
		} catch (IllegalArgumentException e) {
			fail(e.getMessage());
		} catch (IllegalStateException e) {
			fail(e.getMessage());
		} catch (SecurityException e) {
			fail(e.getMessage());
		}
	}

	private void pause() {
		// While preparing only the start is cancelled; in Stopped or Paused a PAUSE does nothing.
		if (playerState == PlayerState.Playing && isPrepared()) {
			player.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlayerState.Paused);
			// Reports where the track was paused.
			broadcastPosition();
		} else if (playerState == PlayerState.Preparing) {
			startWhenPrepared = false;
		}
	}

	/**
	 * Stops the player at position 0; a later PLAY prepares the track again.
	 */
	private void stop() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// stop is called only on a prepared player; reset brings any player back to idle.
			if (prepared) {
				player.stop();
			}
			player.reset();
		}
		prepared = false;
		pendingSeek = -1;
		// 0, so the position reads the start after a stop.
		lastPosition = 0;
		startWhenPrepared = true;
		setState(PlayerState.Stopped);
	}

	/**
	 * After the playlist moved (next/previous): a playing track goes on with the new one, otherwise
	 * the player stops on it.
	 */
	private void changeTrack(boolean moved) {
		if (!moved) {
			return;
		}
		// Preparing counts as active, so the next track also starts after a Next pressed while
		// loading.
		boolean active = (playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing);
		if (active) {
			// The new track starts from its beginning.
			load(playlist.getCurrentItem(), 0);
		} else {
			stop();
			// loadedItem is dropped only when the current item changed, so TRACK_CHANGED fires
			// once.
			if (!AudioItem.isSame(playlist.getCurrentItem(), loadedItem)) {
				loadedItem = null;
				broadcastTrackChanged();
			}
			playlist.setPlayerState(PlayerState.Stopped);
			updateNowPlayingText();
		}
	}

	private void startPlayer() {
		player.start();
		setState(PlayerState.Playing);
		// Removed before posting so only one chain of updates runs.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void releasePlayer() {
		if (player != null) {
			// Listeners are removed so a released player calls back into nothing.
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.release();
			player = null;
		}
		prepared = false;
		localPlayback = false;
	}

	/**
	 * Sets the state, keeps the playlist's player state in step and broadcasts a change.
	 */
	private void setState(PlayerState state) {
		boolean changed = (state != playerState);
		playerState = state;
		// A different held item means the playlist's current track is not the one playing, so its
		// flags stay.
		if ((playlist != null) && ((loadedItem == null) || AudioItem.isSame(loadedItem, playlist.getCurrentItem()))) {
			playlist.setPlayerState(state);
		}
		if (changed) {
			broadcastStateChanged();
		}
		updateNowPlayingText();
	}

	/**
	 * Releases the player and reports the error after the Stopped state.
	 */
	private void fail(String detail) {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		pendingSeek = -1;
		lastPosition = -1;
		// Stopped is broadcast before the error, so receivers see the state change first.
		setState(PlayerState.Stopped);

		String title = (loadedItem != null) ? loadedItem.getTitle() : "";
		String message = getString(R.string.error_playing_track, title);
		if ((detail != null) && (detail.length() > 0)) {
			message += " (" + detail + ")";
		}
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// a player that was stopped or replaced meanwhile is not started
		if ((mp != player) || (playerState != PlayerState.Preparing)) {
			return;
		}
		prepared = true;
		if (pendingSeek > 0) {
			int duration = player.getDuration();
			// Example: a pending 75000 with duration 60000 starts at 0; an unknown duration still
			// seeks.
			if ((duration <= 0) || (pendingSeek < duration)) {
				player.seekTo(pendingSeek);
			}
		}
		pendingSeek = -1;

		// A PAUSE while preparing, or autoPlay off without a user request, leaves the track
		// paused.
		if (startWhenPrepared && (autoPlay || userInitiated)) {
			// the position updater reports the position from here on
			startPlayer();
		} else {
			setState(PlayerState.Paused);
			broadcastPosition();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		handler.removeCallbacks(positionUpdater);
		// The playlist's repeat mode wins over the one kept here.
		RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : repeatMode;

		if (mode == RepeatMode.ONE_TRACK) {
			player.seekTo(0);
			startPlayer();
		} else if ((playlist != null) && playlist.moveToNext(TriggerMode.MANUAL)) {
			// ALL_TRACKS wraps to the first track; the next track is not started by the user
			userInitiated = false;
			load(playlist.getCurrentItem(), 0);
		} else {
			// OFF: stops after the last track
			stop();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			// The detail joins what and extra, for example 1 and 5 give "1/5".
			fail(what + "/" + extra);
		}
		// Returning true keeps MediaPlayer from calling onCompletion after the error.
		return true;
	}

	private void broadcastStateChanged() {
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, playerState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// With no current track this is the first item, or null.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		sendBroadcast(intent);
	}

	private void broadcastPosition() {
		// An unknown position of -1 is sent as 0.
		broadcastPosition(Math.max(getPosition(), 0));
	}

	private void broadcastPosition(int position) {
		if (loadedItem != null) {
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILE, loadedItem.getFileUrl());
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	private void broadcastTrackChanged() {
		Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TRACK_INDEX, getTrackIndex());
		sendBroadcast(intent);
	}

	private void updateNowPlayingText() {
		String text = getNowPlayingText();
		// nowPlayingText starts null, so the first update always broadcasts.
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(intent);
		}
	}
}
