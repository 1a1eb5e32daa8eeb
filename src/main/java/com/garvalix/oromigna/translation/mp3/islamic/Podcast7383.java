/*
 * Runs a podcast track list screen: it gets a playlist, shows it in a list, and drives playback,
 * downloads and ringtone setting through services. onCreate either asks
 * Podcast7383_PlaylistManager to load a stored playlist, when the list is expandable, or builds
 * one directly; the manager answers through the playlist receiver. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop undoes each of these, so the service
 * fields and receivers are live only between the two. Context menu items, option items and button
 * clicks become intents to those services or direct calls on the bound instances.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

/**
 * Also serves as the click listener for the transport and indicator views, with onClick
 * dispatching on the view id.
 */
public class Podcast7383 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Position of this class in the activity_classes array, found in onCreate. It selects the
	 * action bar navigation entry and names the screen in share text. It stays -1 when the class
	 * is not listed, and the assertion in onCreate rejects that case.
	 */
	int activityIndex = -1;
	private PlayMode playbackType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Each connected/binding pair stops bindService from being called twice. The binding flag is
	 * set before every bindService call, and onStop resets both flags when it unbinds.
	 */
	boolean audioServiceConnected = false;
	private boolean audioServiceBinding = false;
	boolean audioCacheServiceBound = false;
	private boolean audioCacheServiceBinding = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;

	boolean trackInfoPending = false;

	private View trackInfoView;
	/**
	 * Track info dialog state, saved in onSaveInstanceState and restored in onCreate.
	 * pendingTrackInfoItem is the item whose info is being fetched while dialog 3 shows, and the
	 * trackInfo strings fill dialog 2.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	LoadCacheTask loadCacheTask;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private boolean retainingConfig;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation so that onCreate can put it
	 * back in the title view.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * True while a spinner is owed but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu shows the spinner once it finds the item.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * List scroll state captured on save and restore, then applied once in onResume.
	 */
	private Parcelable listState;

	/**
	 * Used to post track info runnables so that they run after onPrepareDialog has returned.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Null before the menu is built, or when the menu has no refresh item; both spinner methods
	 * check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Service instances, null until a bound instance is assigned; onDestroy clears audioService.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	Playlist playlist;
	SeekBar seekBar;
	TextView currentTimeView;
	AdapterListener adapterListener;
	/**
	 * Added to list row positions to turn them into playlist indices in the click and context menu
	 * handlers.
	 */
	private int listOffset;
	Runnable refreshRunnable = new RefreshRunnable(this);
	private DownloadManager downloadManager = new DownloadManager(new DownloadCallback(this));
	private ImageView backgroundImageView;

	private Podcast7383$AudioServiceReceiver audioServiceReceiver;
	private Podcast7383$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast7383$SetRingtoneReceiver ringtoneReceiver;
	private Podcast7383$PlaylistManagerReceiver playlistReceiver;

	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	/**
	 * Formats a playback position for the current time label that the audio receiver updates.
	 */
	static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	private String buildTrackDescription(AudioItem audioItem) {
		String description;

		if (audioItem != null) {
			description = audioItem.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					description += ")";
				}
				// The title made description non-empty, so a single space always separates it from
				// the file name.
				description += (description.length() > 0) ? " " : "";
				description += audioItem.getFileName();
			} else {
				description = audioItem.getFileName();
				if ((description == null) || (description.length() <= 0)) {
					description = "";
				}
			}
		} else {
			description = "";
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Sends the item at a playlist position to SetRingtoneService with the given RingtoneManager
	 * type. It needs mounted external storage, a playlist, a valid index and an item that is not a
	 * live stream; each missing condition shows a long toast instead. On a device whose
	 * TelephonyManager reports no phone type, only the ringtone type is refused, and notification
	 * and alarm sounds still go through.
	 */
	private void setAsRingtone(final int position, final int type) {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(position)) ? (playlist.getItem(position)) : (null);
				if (audioItem != null) {
					if (audioItem.getPlayMode().isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					} else {
						// mobile stays true when no TelephonyManager is available, so the ringtone
						// type is then allowed.
						boolean mobile = true;
						boolean supported = true;
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null) {
							mobile = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}
						if (mobile == false) {
							if (type == android.media.RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								supported = false;
							}
						}
						if (supported) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}	
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the stored playlist file, passing maxAge through unchanged
	 * as MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the
	 * playlist receiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.LOAD", null, this, Podcast7383_PlaylistManager.class);
		intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME", "Podcast7383_playlist.json");
		intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);			
	}
	
	/**
	 * Creates the list adapter on first use, or points the existing one at the current playlist
	 * and cache service. It then scrolls to the row and pixel offset that savePlaybackState
	 * stored. A null listView makes the call do nothing.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			
			if (getListAdapter() == null) {
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// Skipping a null service means an adapter that already has a cache service
					// keeps it; a call made after binding fills it in.
					if (audioCacheService != null) {
						adapter.setAudioCacheService(audioCacheService);
					}
				}
			}
			
			// listIndex and listTop default to 0, which puts the first row at the top.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the bound service and to the playlist, and stores the mode's name
	 * under REPEAT_MODE in a shared preferences file. If message is non-empty it is shown in a
	 * single short toast that is created once and reused, so repeated taps update one toast
	 * instead of queuing new ones; a null or empty message shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences preferences = getSharedPreferences("com.garvalix.oromigna.translation.mp3.islamic.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Stores the text and shows it in the track_title view. The view is looked up on first use and
	 * cached; playTrack and onStop clear the cache, so the next call looks it up again.
	 */
	void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	// Currently always false.
	static boolean refreshSeekBar() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service maps the URI to.
	 */
	boolean isFileInCache(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Makes position the playlist's current index and asks the bound audio service to play it,
	 * seeking to the stored cache progress when one exists. Nothing is sent while the service is
	 * unbound. When no connection exists yet, the same PLAY intent is used to bind.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Needs the list adapter to be set; the item is read from the adapter at the same
		// position.
		AudioItem audioItem = (AudioItem) (getListAdapter().getItem(position));
		if (audioItem != null) {
			if (audioService != null) {
				// The service gets the playlist before the intent, so that TRACK_INDEX refers to
				// this list.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setUserInitiated(true);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", position);

				if (audioCacheService != null) {
					int pos = audioCacheService.getProgress(audioItem.getFileName());
					// Only a progress of 0 or more is sent as SEEK_TO; a negative value leaves the
					// seek out.
					if (pos >= 0) {
						intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_TO", pos);
					}
				}

				startService(intent);
				// Cleared so the next setTrackTitle looks the title view up again.
				trackTitleView = null;

				if (!audioServiceConnected) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the service was playing a matching playlist.
	 */
	void replaceServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				// When the service's list is identical to the activity's current one, the index
				// work is skipped. When it is neither identical to that list nor the same playlist
				// as newPlaylist, the method returns and the service keeps its own list.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// reports as current. Otherwise that item is looked up in the new list, first
					// by item and then by file name, and the result is -1 when it is absent or
					// nothing is current.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfFileName(item.getFileName());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, so playing or paused still shows
				// after the swap.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	// Currently always false.
	static boolean refreshNowPlaying() {
		return false;
	}
	
	/**
	 * Maps a RingtoneManager type to its display string for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Currently always true.
	static boolean isInteractive() {
		return true;
	}

	/**
	 * Repeat mode used when no playlist exists. The playlist receiver also applies it to loaded
	 * lists, so those start with repeat OFF.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	// Currently always false.
	static boolean refreshTrackInfo() {
		return false;
	}

	/**
	 * Builds a fresh manual playlist from the packaged path and sends it to the playlist manager's
	 * EXPAND action, together with the resource arrays of track files, titles, descriptions and
	 * types. The result returns as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and the
	 * refresh spinner shows until then. If the builder returns null, a toast appears and the list
	 * is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.EXPAND", null, this, Podcast7383_PlaylistManager.class);
		Playlist pl = new PlaylistBuilder(this)
			.setPath("Podcast7383/podcast_playlist_322239_286128_7383")
			.setMode(PlaylistMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setActivityClassName("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383_Episode")
			.build();

		if (pl != null) {
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST", pl);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7383_track_files);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7383_track_titles);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7383_track_descriptions);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7383_track_types);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME", "Podcast7383_playlist.json");
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);			
			showRefreshProgress();

		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	/**
	 * Shuffle mode applied when playlists are built here and when the receiver installs a loaded
	 * list.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first visible row and its top pixel offset for refreshListAdapter to restore.
	 * When a playlist exists, it also records the player state name and the current index. With no
	 * child views, as in an empty list, the offset stored is 0.
	 */
	private void savePlaybackState() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		int top = (view == null) ? (0) : (view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Looks up the time_current view on first use and caches it; if the layout has no such view,
	 * the text is dropped.
	 */
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as the activity. The audio
	 * receiver and the previous/next buttons use it to choose between the service and the local
	 * playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Builds a plain-text ACTION_SEND intent. While playback is active, the text is the service's
	 * now-playing text plus the current file name; empty text or the no_track string is left out.
	 * Otherwise it is the description of the playlist's current item. If both give nothing, the
	 * screen's title from the navigation list is used.
	 */
	private Intent createShareIntent() {
		String shareString = "";

		if ((audioService != null) && (audioService.isPlaybackActive())) {
			String text = audioService.getNowPlayingText();
			if ((text != null) && (text.length() > 0) && (text.equals(getString(R.string.no_track)) == false)) {
				shareString = getString(R.string.listening_to, text);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (shareString.length() > 0) {
					shareString += " ";
				}
				shareString += item.getFileName();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			shareString  = buildTrackDescription(playlist.getCurrentItem());
		}

		if (shareString.length() == 0) {
			shareString = getString(R.string.listening_to, UiHelper.getActivityTitle(this, activityIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareString);

		return intent;
	}

	/**
	 * Puts the spinner in the refresh item when the menu exists. Otherwise it records that the
	 * spinner is owed; onCreateOptionsMenu calls back here once the item is found, and that call
	 * clears the flag.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;			
		}
	}
	/**
	 * Removes any spinner shown and also cancels one that is owed.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Starts a new LoadCacheTask on every call, replacing the reference to the previous one;
	 * onStop cancels only the latest task.
	 */
	void startLoadCacheTask() {
		loadCacheTask = new LoadCacheTask(this);
		if (loadCacheTask != null) {
			loadCacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the playlist file; the manager
	 * reports the result as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.action.SAVE", null, this, Podcast7383_PlaylistManager.class);
		intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.FILENAME", "Podcast7383_playlist.json");
		intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	/**
	 * Binds AudioService with BIND_AUTO_CREATE unless it is already connected or a bind is in
	 * flight. The binding flag then blocks repeat calls until onStop resets it.
	 */
	final void bindAudioService() {
		if ((audioServiceConnected == false) && (audioServiceBinding == false)) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Called when an activity launched exits.
	 *
	 * @param requestCode The original request code.
	 * @param resultCode The result code.
	 * @param data Return data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and asks it to play the playlist's current index, or
	 * 0 when there is no playlist. Pause and stop forward their actions. Previous and next go to
	 * the service only while it plays this playlist; otherwise they move the local playlist and
	 * redraw the list. The repeat indicator cycles through OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
					intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
													
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(TriggerMode.MANUAL);
													
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Without a playlist getRepeatMode gives OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * A context menu item carries the list row as its item id and the action as its group id;
	 * listOffset turns the row into a playlist index. Groups 1 to 3 set sounds and 4 shares. Group
	 * 6 opens the track info progress dialog, 11 and 12 download with and without autoplay, and 13
	 * cancels a download. Groups 14 and 15 play, 16 to 18 pause, stop and rewind, and 19 deletes
	 * the cached file. Unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
				case 1: // Set as ringtone
					if (ringtoneEnabled) {
						setAsRingtone(position, android.media.RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // Set as notification sound
					if (notificationSoundEnabled) {
						setAsRingtone(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Set as alarm sound
					if (alarmSoundEnabled) {
						setAsRingtone(position, android.media.RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							// The index is not range-checked here; onCreateContextMenu adds items
							// only for valid indices.
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareString = buildTrackDescription(audioItem);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, UiHelper.getActivityTitle(this, activityIndex));
								}
		
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getPlayMode().isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the info
							// fetch for pendingTrackInfoItem.
							showDialog(3);
						}
					}
					break;
				}
				
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean attachment = audioItem.isAttachment();
							PlayMode playbackType = audioItem.getPlayMode();
							// Only attachments that are not live streams can be downloaded. A
							// bound cache service is called directly. Otherwise a DOWNLOAD intent
							// starts the service, and the cache receiver later reads its AUTOPLAY
							// extra.
							if ((attachment) && (playbackType.isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getFileName(), false, true);
								} else {
									Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", audioItem.getFileName());
									intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean attachment = audioItem.isAttachment();
							PlayMode playbackType = audioItem.getPlayMode();
							if ((attachment) && (playbackType.isLiveStream() == false)) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getFileName(), false, false);
								} else {
									Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", audioItem.getFileName());
									intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				
				case 13: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getFileName());
						}
					}
					break;
				}
				
				case 14: {
					playTrack(position);
					break;
				}
				case 15: {
					playTrack(position);
					break;
				}
				case 16: {
					// Pause, like stop below, acts only when the row is the current track of the
					// playlist the service holds; for any other row the item does nothing.
					boolean pause = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))));
					if (pause) {
						audioService.refresh();
						audioService.setUserInitiated(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					boolean stop = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))));
					if (stop) {
						audioService.refresh();
						audioService.setUserInitiated(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Rewinding the current track seeks the service to 0 and also resets its
					// stored cache progress. For any other row only the stored progress is reset,
					// which needs the cache service. The list is redrawn only when one of these
					// happened.
					boolean handledCacheOperation = false;
					if ((audioService != null) && (playlist != null)) {
						boolean rewind = ((playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))));
						if (rewind) {
							audioService.refresh();
							audioService.setUserInitiated(true);
							audioService.seekTo(0);
							handledCacheOperation = true;
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getItemFileName(position), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemFileName(position), 0);
							handledCacheOperation = true;							
						}
						if (handledCacheOperation) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.getFileName());
							} else {
								Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", audioItem.getFileName());
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the list screen and restores dialog and refresh state from savedInstanceState. It
	 * then gets a playlist. If the playlist manager is idle, an expandable playlist is loaded from
	 * its stored file and any other playlist is built at once. If the manager is busy, no request
	 * is made, and only the refresh flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The index comes from matching this class's name against the package-qualified entries of
		// activity_classes; the assertion below fails when nothing matches.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_classes);
			activityIndex = -1;
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int length = classNames.length;
			for (int i = 0; i < length; ++i) {
				if (className.equals(packageName + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false);
			int position = activityIndex;
			Assert.assertTrue(position >= 0);
			Context themedContext = actionBar.getThemedContext();
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(themedContext, R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(adapter, new NavigationListener(themedContext, position, actionBar));
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView) (findViewById(R.id.background_image));
		if (backgroundImageView != null) {
			BackgroundImage.load(backgroundImageView, getResources());
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoActive = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as active track info even if the dialog was not yet showing.
			trackInfoActive = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		if (Podcast7383_PlaylistManager.isBusy(this) == false) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is one day when no track info was showing or being fetched, and 0
				// otherwise; the value goes to the manager unchanged.
				long maxAge = ((showingTrackInfo == false) && (trackInfoActive == false)) ? (DateUtils.DAY_IN_MILLIS) : (0L);
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)	
						.setPath("Podcast7383/podcast_playlist_322239_286128_7383")
						.setActivity(this)
						.setMode(PlaylistMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383_Episode")
						.build();
				refreshListAdapter(listView);
			}
		} else {
			// On a fresh start the expandable flag is read here; after recreation the saved values
			// from above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its spinner back; PLAYLIST_EXPANDED or
			// ERROR_EXPANDING hides it.
			if (Podcast7383_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.attach(this, layout);
		StartupTasks.run(this);
	}

	/**
	 * Builds the row's menu with the group ids that onContextItemSelected dispatches on, and uses
	 * the list row as each item id. Rows needing no download (non-attachments, local or cached
	 * files) get play, pause, stop, rewind and delete according to the player state. Downloadable
	 * rows get download, cancel, stream and playback items according to the cache status. Items
	 * that depend on the cache appear only while the cache service is bound; track info is always
	 * added and share whenever shareEnabled is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
		int position = menuInfo.position + listOffset;
		boolean validItem = (playlist != null) && (playlist.isValidIndex(position));
		if (validItem) {
			AudioItem audioItem = playlist.getItem(position);
			int titleId = R.string.audio_context_menu_title;
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(titleId);
			}
			
			if (audioCacheService != null) {
				if ((audioItem == null) || (audioItem.isAttachment()) == false || (audioItem.isLocal() == true) || (audioCacheService.isCached(audioItem.getFileName()) == true)) {
					// enabled means the row is the current track of the playlist the service
					// holds.
					boolean enabled = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))));
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is already playing.
					if ((enabled == false) || (playerState != PlayerState.Playing)) {
						titleId = R.string.audio_context_menu_play;
						menu.add(15, menuInfo.position, 0, titleId);
					}
					if (enabled) {
						if (((playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing))) {
							menu.add(16, menuInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(17, menuInfo.position, 0, R.string.audio_context_menu_stop);
						}
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getFileName()) > 0) {
						menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
					}
					if ((audioItem != null) && (audioCacheService.isCached(audioItem.getFileName()) == true)) {
						titleId = R.string.audio_context_menu_delete;
						menu.add(19, menuInfo.position, 0, titleId);
					}
				} else {
					String filename = audioItem.getFileName();
					CacheStatus status;
					// Download is offered only when the file is not queued, downloading,
					// downloaded or playing. Download-and-play is also left out while the file
					// streams.
					boolean enabled = (audioCacheService != null) && (((status = audioCacheService.getStatus(filename)) != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
					if (enabled) {
						if (audioCacheService.getStatus(audioItem.getFileName()) != CacheStatus.STREAMING) {
							titleId = R.string.audio_context_menu_download_and_play;
							menu.add(11, menuInfo.position, 0, titleId);
						}

						titleId = R.string.audio_context_menu_download;
						menu.add(12, menuInfo.position, 0, titleId);
					}

					filename = audioItem.getFileName();
					enabled = (audioCacheService != null) && (audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING);
					if (enabled) {
						titleId = R.string.audio_context_menu_cancel_download;
						menu.add(13, menuInfo.position, 0, titleId);
					}

					filename = audioItem.getFileName();
					// Stream is offered for the same statuses as download, except that a streaming
					// file is excluded and a queued one allowed.
					enabled = (audioCacheService != null) && ((status = audioCacheService.getStatus(filename)) != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
					if (enabled) {
						titleId = R.string.audio_context_menu_stream;
						menu.add(14, menuInfo.position, 0, titleId);						
					}

					enabled = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))));
					if (enabled) {
						if ((audioService != null) && audioService.isPlaying()) {
							menu.add(16, menuInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, menuInfo.position, 0, R.string.audio_context_menu_stop);
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(audioItem.getFileName()) > 0) {
							menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getFileName()) > 0) {
						menu.add(18, menuInfo.position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			menu.add(6, menuInfo.position, 0, R.string.track_info_dialog_title);
			
			if (shareEnabled) {
				titleId = R.string.audio_context_menu_share;
				menu.add(4, menuInfo.position, 0, titleId);
			}
		}
	}

	/**
	 * Dialog id 0 is the about box, 2 the track info view, and 3 the progress shown while info is
	 * fetched. onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 0: {
				dialog = AboutDialog.create(this);
				break;
			}
			
			case 2: { // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this));
				dialog = builder.create();
				break;
			}
			
			case 3: { // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				dialog = progressDialog;
				break;
			}
			
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * Inflates the list menu, wires up or removes the share item, and adds the common menu. The
	 * refresh item is kept only when a refresh action is needed. Storing refreshMenuItem here lets
	 * a spinner requested before the menu existed appear now.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled) {
			com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.inflateCommonMenu(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task and drops the pending item, the service reference and
	 * the background image drawables along with the activity.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;

		audioService = null;

		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row's playlist index and passes the whole playlist.
	 * CLEAR_TOP brings back an episode screen already in the task instead of stacking another.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast7383_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items this method leaves unhandled go to the common menu handler and then to the superclass.
	 * These include both shuffle items, and the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)  {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.preferences: {
				Intent startPreferencesActivity = new Intent(this, PodcastPreferences.class);
				startActivity(startPreferencesActivity);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				Intent intent = createShareIntent();
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			// Uses the same test as onPrepareOptionsMenu: the service holds this playlist and the
			// playlist has a current index.
			case R.id.goto_current_track: {
				if ((playlist != null) && (audioService != null)) {
					boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (found && (index != -1)) {
						Intent intent = new Intent(this, Podcast7383_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						intent.putExtra("PLAYLIST", playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so refreshListAdapter can restore it when
				// the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (handled == false) {
			if (UiHelper.handleCommonMenuItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Saves the list position and playback state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.pauseAll();
		ActivityHooks.onPause(this);
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * For dialog 2, fills in the title and shows each of the artist, album, year, shoutcast and
	 * description sections only when its value is non-empty; otherwise the section's heading, rule
	 * and text are hidden. For dialog 3, starts the info task for pendingTrackInfoItem. Live
	 * streams use a metadata task, assets an asset descriptor task, and other items a file task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView headingText;
				View heading;
				View line;
				TextView text;
				
				headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (headingText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						headingText.setText(trackInfoTitle);
					} else {
						headingText.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restore is posted, so it runs later on the UI thread after the
							// new text has been handled.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getPlayMode().isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					StreamTrackInfoListener listener = new StreamTrackInfoListener(this, audioItem);
					StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
					trackInfoTask = metadataTask;
					metadataTask.execute(audioItem.getFileName());
				} else {
					pendingTrackInfoItem = audioItem;
					FileTrackInfoListener listener = new FileTrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AudioAssetDescriptorTask audioAssetDescriptorTask = new AudioAssetDescriptorTask(listener);
						trackInfoTask = audioAssetDescriptorTask;
						try {
							String fileName = audioItem.getFileName();
							String path = playlist.getFolder();
							// Asset names are relative to the playlist folder; a null or empty
							// folder leaves the file name as it is.
							fileName = ((path == null) || ("".equals(path))) ? (fileName) : (path + "/" + fileName);
							AssetFileDescriptor afd = this.getAssets().openFd(fileName);
							audioAssetDescriptorTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						AudioFileDescriptorTask audioFileDescriptorTask = new AudioFileDescriptorTask(listener);
						trackInfoTask = audioFileDescriptorTask;
						audioFileDescriptorTask.execute(audioItem.getFileName());
					}
				}
			} else if (uiHandler != null) {
				// With no item to fetch for, a runnable is posted to report that there is no track
				// info.
				uiHandler.post(new NoTrackInfoRunnable(this));
			}
		}
	}
	/**
	 * Shows go-to-current-track only when the service is bound, holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			if (playlist != null) {
				if (audioService != null) {
					boolean state = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					gotoCurrentTrackItem.setVisible((state) && (index != -1));
				} else {
					gotoCurrentTrackItem.setVisible(false);
				}
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, resynchronises after a restart. An EXPANDED manager status expands
	 * again, SAVED loads the stored file up to a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast7383_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Restore the list state for when we return to this activity

		listState = state.getParcelable("listState");
	}

	/**
	 * Applies the restored list state once and then clears it, so later resumes keep the current
	 * scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	/**
	 * Marks recreation with retained state; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Saves the list scroll, track info state and text, refresh flags and title under the keys
	 * that onCreate and onRestoreInstanceState read back. The dialog's scroll offset is read from
	 * the live view only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Selects this screen in the action bar list and reads the play mode preference. It binds both
	 * services unless each is already bound or binding, and registers each receiver not already
	 * registered. Receivers live until onStop, so broadcasts are handled only while the activity
	 * is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		int position = activityIndex;
		if (actionBar != null) {
			actionBar.setSelectedNavigationItem(position);
		}

		playbackType = PodcastPreferences.getPlayMode(this);

		bindAudioService();

		if ((audioCacheServiceBound == false) && (audioCacheServiceBinding == false)) {
			audioCacheServiceBinding = true;
			Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast7383$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast7383$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast7383$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast7383$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, and cancels the cache
	 * task. It unbinds both services and unregisters every receiver, clearing the flags and fields
	 * so that onStart can set them up again. Cached views and the refresh spinner are reset as
	 * well.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ((playlistExpandable) && (Podcast7383_PlaylistManager.isSaving(this) == false)) {
			savePlaylist();
		}

		if (loadCacheTask != null) {
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}
		
		PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter's listener is cleared, so the adapter calls back to no listener while
			// the activity is stopped.
			adapter.setAdapterListener(null);
		}

		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
			audioCacheServiceBinding = false;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		ActivityHooks.stopAll();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
