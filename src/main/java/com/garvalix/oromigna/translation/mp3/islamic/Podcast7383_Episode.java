/*
 * Shows one item of a playlist and lets the user play, pause, stop, rewind, stream, download or
 * delete it. The item is picked by trackIndex into a Playlist read from the start intent, and
 * getCurrentFile derives its URL, which the broadcast receivers and cache lookups compare against.
 * In onStart the activity binds AudioService and AudioCacheService and registers three receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers, so most methods
 * test the service fields for null. loadTrack fills the views and syncs status and position, while
 * the static helpers let the receivers and listeners reach private members.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast7383_Episode extends SherlockActivity {
    /**
     * Position of this activity's class name in R.array.activity_classes, used to pick the action
     * bar title; it stays -1 when no entry matches, and the title then falls back to app_name.
     */
    int activityIndex = -1;
    /**
     * Index into playlist of the item shown; -1 means none. loadTrack sets it only when the
     * playlist has an item at the index, and onSaveInstanceState keeps it across recreation.
     */
    int trackIndex = -1;

    /**
     * Ids for the items added in onCreateContextMenu and dispatched in onContextItemSelected;
     * addMenuItem uses them to skip duplicates, so each must stay distinct.
     */
    private static final int CONTEXT_MENU_ID_PLAY_DOWNLOADED = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_STREAM = 14;
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REWIND = 18;
    private static final int CONTEXT_MENU_ID_DELETE = 19;

    /**
     * Formatting flags for the share text's date: the date is shown and all fields are
     * abbreviated.
     */
    private static final int DATE_SHORT = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Cache file written in onStop; AudioCacheServiceReceiver refreshes the download items only
     * for LOADED broadcasts naming this file.
     */
    static final String CACHE_FILENAME = "Podcast7383_cache.dat";

    /**
     * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;

    /**
     * Gets the SeekBar for this activity. Updates the instance variable.
     * @return   The SeekBar for this activity, or <b>null</b> if there isn't one.
     */
    final SeekBar getSeekBar() {
        // Callers check this method for null and then use the seekBar field directly, relying on
        // the lookup here to have filled it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Created with the activity, so runnables posted here by the receivers run on the thread that
     * created it.
     */
    final Handler handler = new Handler();

    private ImageView backgroundImage;
    /**
     * Values are in milliseconds: loadTrack sets the max to 1000 times the duration in seconds and
     * updateSeekBar to the service's duration, and the progress is sent as SEEK_TO.
     */
    SeekBar seekBar;
    private TextView totalTimeText, statusText;
    TextView currentTimeText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Looked up lazily by showDownloadProgress and hideDownloadProgress.
     */
    ProgressBar downloadProgress;

    /**
     * Read from the PLAYLIST extra in onStart or onNewIntent; while null, loadTrack, the menus and
     * startPlayback do nothing.
     */
    Playlist playlist;
    /**
     * Replaced in onStart by the play mode from PodcastPreferences; only the Play context item
     * uses it.
     */
    PlayMode playerMode = PlayMode.STREAM;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    private Podcast7383_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast7383_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast7383_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * The bind-requested flags stop onStart and startPlaybackService from calling bindService
     * again while a bind is still pending; onStop clears both pairs of flags after unbinding so
     * the next onStart binds again.
     */
    boolean audioServiceBound;
    AudioService audioService;
    private boolean audioBindRequested;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private boolean cacheBindRequested;

    boolean stateFlag;

    /**
     * Listeners, connections and the ticker are created once per instance, so onStop passes
     * unbindService the same connection object that onStart gave bindService.
     */
    public Podcast7383_Episode() {
        this.playClickListener = new PlayClickListener(this);
        this.pauseClickListener = new PauseClickListener(this);
        this.audioServiceConnection = new AudioServiceConnection(this);
        this.cacheServiceConnection = new AudioCacheServiceConnection(this);
        // The ticker wraps ProgressTickRunnable; startProgressUpdates and stopProgressUpdates post
        // and remove that runnable and track its running flag.
        this.progressTicker = new ProgressTicker(new ProgressTickRunnable(this));
        this.progressRunnable = new ProgressRunnable(this);
    }

    /**
     * Prefers the cache's status for the file and falls back to currentState when the cache is
     * unbound or reports NONE; for example a fallback of PLAYING with a cached STREAMING gives
     * STREAMING, and with a cached NONE gives PLAYING.
     */
    final CacheStatus resolveState(String fileUrl, CacheStatus currentState) {
        CacheStatus status = this.audioCacheService != null ?
            this.audioCacheService.getStatus(fileUrl) :
            CacheStatus.NONE;
        return status == CacheStatus.NONE ? currentState : status;
    }

    /**
     * Loads an audio file but doesn't start playing it automatically.
     * @param index The index of the AudioItem, in the playlist, to load.
     */
    private void loadTrack(int index) {
        if (this.playlist == null) {
        } else {
            final AudioItem item = this.playlist.getItem(index);
            if (item == null) {
            } else {
                // trackIndex is set before anything else because getCurrentFile, the track text
                // and the menu updates below all read it.
                trackIndex = index;

                String title = item.getTitle();
                String description = item.getDescription();
                
                String date = "";
                // A date the parser rejects is shown as its raw text; a parsed one is shown
                // relative to now at minute resolution; an empty date leaves date empty and hides
                // the date view.
                if (item.getDateText() != null && item.getDateText().length() > 0) {
                    Date d = DateParser.parse(item.getDateText());
                    Date now = new Date();
                    if (d == null) {
                        date = item.getDateText();
                    } else {
                        long longSecs = d.getTime();
                        long longNow = now.getTime();
                        date = DateUtils
                            .getRelativeTimeSpanString(
                                longSecs,
                                longNow,
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                            .toString();
                    }
                }

                TextView t = (TextView) findViewById(R.id.title_text);
                if (t != null) {
                    t.setText(title);
                }
                
                t = (TextView) findViewById(R.id.track_text);
                String trackText;
                // The track text is 1-based: trackIndex 2 in a playlist of 10 formats 3 and 10
                // with the x_of_y string.
                if (trackIndex == -1 || playlist == null) {
                    trackText = null;
                } else {
                    int trackNum = 1 + trackIndex;
                    int count = playlist.getSize();
                    trackText = this.getString(R.string.x_of_y, new Object[] { trackNum, count });
                }
                if (t != null) {
                    if (trackText != null) {
                        t.setText(trackText);
                        t.setVisibility(View.VISIBLE);
                    } else {
                        t.setVisibility(View.GONE);
                    }
                }

                t = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (t != null) {
                        t.setText(date);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                t = (TextView) findViewById(R.id.description_text);
                if (t != null) {
                    if (description != null) {
                        t.setText(description);
                    } else {
                        t.setText(this.getString(R.string.no_description));
                    }
                }

                // With authorString empty, the length checks below hide the artist heading, line
                // and text.
                final String authorString = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                if (artistHeading != null) {
                    artistHeading.setVisibility(authorString.length() > 0 ? View.VISIBLE : View.GONE);
                }

                View artistLine = findViewById(R.id.artist_line);
                if (artistLine != null) {
                    artistLine.setVisibility(authorString.length() > 0 ? View.VISIBLE : View.GONE);
                }

                t = (TextView) findViewById(R.id.artist_text);
                if (authorString.length() > 0) {
                    if (t != null) {
                        t.setText(authorString);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // The status text is set from the cache before the cached seek position is
                // restored; both do nothing while the cache service is unbound.
                this.updateFileStatus(item.getFileUrl());

                this.restoreCachedPosition(item.getFileUrl());

                // Only a positive duration sets the total time and seek bar max, e.g. 90 seconds
                // gives a max of 90000 ms; otherwise both keep their previous values.
                if (item.getDurationSeconds() > 0) {
                    this.setTotalTimeText(TimeFormatter.formatDuration(item.getDurationSeconds()));

                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(1000 * item.getDurationSeconds());
                    }
                }

                // Both menu refreshes depend on the new trackIndex, so they run after it is set.
                updateGotoCurrentTrackItem();
                updateDownloadMenuItems();

                // The player state is mapped to controls the same way applyPlayerState does, so a
                // track loaded while the service is bound shows the correct buttons and status.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());

                    PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Playing) {
                        this.updateSeekBar();
                        this.stopProgressUpdates();
                        updateStatusText(resolveState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        this.startProgressUpdates();
                        updateStatusText(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        this.resetProgressDisplay();
                        this.stopProgressUpdates();
                        updateStatusText(resolveState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        // While preparing, "buffering" is shown only for a downloadable item that
                        // is not in the cache, which is the streamed case.
                        this.stopProgressUpdates();
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null && playingItem.isDownloadable() &&
                                    (audioCacheService == null ||
                                        !audioCacheService.isCached(playingItem.getFileUrl()))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioService with the specified Intent and binds to it if it isn't bound yet; otherwise refreshes the seek bar.
     */
    private void startPlaybackService(Intent intent) {
        // startService runs first so the service is started as well as bound; binding happens
        // once, and when already bound the seek bar is refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id already in the menu, so an item added by two branches appears once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textResId);
        }
    }

    // accessors used by the broadcast receivers and listeners of this activity

    static void changeTrack(Podcast7383_Episode episode, int index) {
        // Used by AudioServiceReceiver when the player moves to another track.
        episode.loadTrack(index);
    }

    static void showDownloadProgress(Podcast7383_Episode episode, int progress, int max) {
        // The view is looked up lazily because onStop does not clear this field but the receivers
        // may run before it is first set.
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            // The bar stays visible only while progress is below max, e.g. 40 of 100 shows it and
            // 100 of 100 hides it.
            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    static void sendPlaybackIntent(Podcast7383_Episode episode, Intent intent) {
        // Lets AudioCacheServiceReceiver start playback after an autoplay download, binding
        // AudioService if needed.
        episode.startPlaybackService(intent);
    }

    static void applyPlayerState(Podcast7383_Episode episode, PlayerState state) {
        // The buttons show pause only for Playing; every other state shows the play button.
        episode.updateControlButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
            episode.updateSeekBar();
            episode.stopProgressUpdates();
            // While playing, the cache status wins over PLAYING so a streamed file keeps showing
            // STREAMING.
            episode.updateStatusText(episode.resolveState(episode.getCurrentFile(), CacheStatus.PLAYING));
        } else if (state == PlayerState.Paused) {
            episode.startProgressUpdates();
            episode.updateStatusText(CacheStatus.PAUSED);
        } else if (state == PlayerState.Stopped) {
            // Stopped resets the seek bar and time text to 0:00 and shows the cache status with
            // STOPPED as fallback.
            episode.resetProgressDisplay();
            episode.stopProgressUpdates();
            episode.updateStatusText(episode.resolveState(episode.getCurrentFile(), CacheStatus.STOPPED));
        } else if (state == PlayerState.Preparing) {
            episode.stopProgressUpdates();
            if (episode.playlist != null) {
                AudioItem playingItem = episode.playlist.getItem(episode.trackIndex);
                if (playingItem != null && playingItem.isDownloadable() &&
                        (episode.audioCacheService == null ||
                            !episode.audioCacheService.isCached(playingItem.getFileUrl()))) {
                    episode.setStatusMessage(episode.getString(R.string.buffering));
                }
            }
        }
    }

    static void showCacheStatus(Podcast7383_Episode episode, CacheStatus status) {
        // Lets the receivers set the status text without access to the private updateStatusText.
        episode.updateStatusText(status);
    }

    static void playWithMode(Podcast7383_Episode episode, PlayMode mode) {
        // Lets the click listeners start playback with a given mode.
        episode.startPlayback(mode);
    }

    // stores the status of a file in the cache, together with the player position when one is known
    static void saveItemStatus(Podcast7383_Episode episode, String fileUrl, CacheStatus status) {
        // Nothing is stored without a file URL, a bound cache service and a playlist; the position
        // is -1 when AudioService is unbound, and then only the status is saved.
        if (fileUrl != null && episode.audioCacheService != null && episode.playlist != null) {
            int seekPos = episode.audioService != null ? episode.audioService.getPosition() : -1;
            if (seekPos != -1) {
                episode.audioCacheService.setItemValueWithStatus(fileUrl, seekPos, status);
            } else {
                episode.audioCacheService.setStatus(fileUrl, status);
            }
        }
    }

    private void updateStatusText(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // STOPPED and READY clear the text, so an idle track shows no status; every other
            // status shows its display text.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.toDisplayText(this));
            }
        }
    }

    /**
     * Plays the current track, streaming it or downloading it first according to the play mode, and updates the status text.
     * @param mode  The play mode.
     */
    private void startPlayback(PlayMode mode) {
        // Nothing happens without a playlist or a valid trackIndex.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                // make AudioService use this activity's playlist
                audioService.setPlaylist(playlist);
                // The service gets this activity's playlist, then is reset and set to autoplay
                // before any play intent is sent.
                audioService.resetPlayback();
                audioService.setAutoPlay(true);
            }

            AudioItem item = this.playlist.getItem(trackIndex);
            if (item == null) {
                // SHOULD NOT HAPPEN
            } else if (item.isPlaying() || item.isUnavailable()) {
                Intent playIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);

                // The seek bar's millisecond position becomes the start point and is also stored
                // in the cache, so reopening the track restores it.
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setItemValue(item.getFileUrl(), seekTo);
                }

                this.updateStatusText(CacheStatus.PLAYING);

                this.startPlaybackService(playIntent);
            } else if (!item.isStreamOnly() && item.isDownloadable()) {

                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else {
                    if (audioCacheService.isCached(item.getFileUrl())) {
                        Intent playIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);

                        int seekPos = getSeekProgress();
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_TO", seekPos);
                        audioCacheService.setItemValue(item.getFileUrl(), seekPos);

                        // A cached file still shows STREAMING when the service is already
                        // streaming this same file, since that playback continues from the
                        // network.
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().getFileUrl()) &&
                                audioService.isStreamingPlayback()) {
                            this.updateStatusText(CacheStatus.STREAMING);
                        } else {
                            this.updateStatusText(CacheStatus.PLAYING);
                        }

                        this.startPlaybackService(playIntent);
                    } else if (mode == PlayMode.STREAM) {
                        // the file isn't cached, so stream it.

                        Intent playIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekProgress();
                        playIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.SEEK_TO", seekTo);
                        audioCacheService.setItemValue(item.getFileUrl(), seekTo);

                        // An uncached file shows PLAYING if the service is already playing this
                        // file from local storage, otherwise STREAMING.
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().getFileUrl()) &&
                                audioService.isLocalPlayback()) {
                            this.updateStatusText(CacheStatus.PLAYING);
                        } else {
                            this.updateStatusText(CacheStatus.STREAMING);
                        }

                        this.startPlaybackService(playIntent);
                    } else {
                        // the file isn't cached, so do a regular download.

                        if (isDownloadable(item.getFileUrl())) {
                            String fileUrl = item.getFileUrl();

                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (!NetworkChecker.isStorageAvailable()) {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // The current position is stored before the download so
                                    // playback after it can resume from there.
                                    int startingPos = getSeekProgress();
                                    audioCacheService.setItemValue(item.getFileUrl(), startingPos);

                                    // start the download
                                    boolean queued = audioCacheService.download(fileUrl, false, true);
                                    if (!queued) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the surrounding buttons view gets
     * the listener for the opposite action.
     */
    private void updateControlButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks to see if a file can be downloaded, based on its status on the AudioCacheService.
     * @return  <b>true</b> if the file can be downloaded, <b>false</b> otherwise.
     */
    private boolean isDownloadable(String fileUrl) {
        // Without a bound cache the file counts as not downloadable; statuses other than the four
        // listed below, such as CANCELLED or ERROR, allow a new download.
        if (this.audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = this.audioCacheService.getStatus(fileUrl);
            if (status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING ||
                    status == CacheStatus.DOWNLOADED ||
                    status == CacheStatus.PLAYING) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Checks to see if AudioService is playing the current playlist.
     */
    private boolean isServicePlayingPlaylist() {
        if (this.audioService == null) {
            return false;
        } if (this.playlist == null) {
            return false;
        } else {
            return this.playlist.contains(this.audioService.getPlaylistId());
        }
    }

    /**
     * Checks whether the audio cache service has the file queued for download or is downloading it.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = this.audioCacheService.getStatus(fileUrl);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                return true;
            } else {
                return false;
            }
        }
    }

    static void hideDownloadProgress(Podcast7383_Episode episode) {
        // Looked up lazily like in showDownloadProgress, so the receivers can hide the bar before
        // it was shown.
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Determines if AudioService is playing the same track as this activity.
     * @return   <b>true</b> if the playlist IDs match and if the track indices match, <b>false</b> otherwise.
     */
    private boolean isServiceOnCurrentTrack() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        } else {
            // Both the playlist id and the track index must match; the same playlist on another
            // track returns false.
            return this.playlist.contains(this.audioService.getPlaylistId()) &&
                this.audioService.getTrackIndex() == this.trackIndex;
        }
    }

    final boolean isCurrentFile(String fileUrl) {
        // Null or empty names never match, even though getCurrentFile returns "" without a loaded
        // track.
        if (fileUrl == null || fileUrl.length() <= 0) {
            return false;
        } else {
            return fileUrl.equals(getCurrentFile());
        }
    }

    /**
     * If AudioService is playing this track, pauses the player and marks the file as paused in the cache.
     */
    final void pausePlayback() {
        // The service is paused only when it plays this playlist and this track; PAUSED is written
        // to the cache before the PAUSE intent is sent.
        if (this.audioService != null && isServicePlayingPlaylist() && isServiceOnCurrentTrack()) {
            if (audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.PAUSE", null, this, AudioService.class));
        }
    }

    /**
     * Free text set here stays until the next updateStatusText or message call replaces it.
     */
    final void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private int getSeekProgress() {
        // The seek bar position in milliseconds, or 0 when the layout has no seek bar.
        return this.getSeekBar() == null ? 0 : this.seekBar.getProgress();
    }

    final void updateFileStatus(String fileUrl) {
        // The status text is left unchanged while the cache service is unbound.
        if (this.audioCacheService != null) {
            this.updateStatusText(this.audioCacheService.getStatus(fileUrl));
        }
    }

    /**
     * The broadcast receivers and cache lookups compare URLs against this value to pick out events
     * for the shown track.
     */
    final String getCurrentFile() {
        // Returns "" without a playlist or without an item at trackIndex (-1 or out of range).
        final AudioItem item = this.playlist == null ? null : this.playlist.getItem(this.trackIndex);
        return item == null ? "" : item.getFileUrl();
    }

    final void restoreCachedPosition(String fileUrl) {
        if (this.audioCacheService != null) {
            // Only a positive stored position is applied, e.g. 65000 moves the bar to 65 s and
            // sets the time text; 0 or less leaves the bar as it was.
            int seekPosition = this.audioCacheService.getProgress(fileUrl);
            if (seekPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
            }
        }
    }

    /**
     * Updates the visibility of the "Goto Currently Playing Track" menu item.<br/>
     * Shows the item if AudioService exists, if a track is loaded, if AudioService is playing this playlist,
     * and if the playlist's current track isn't the one shown by this activity.  Hides it in all other cases.
     */
    final void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentValue = gotoCurrentTrackItem.isVisible();
            // For example with the service on this playlist, its current index 4 and trackIndex 2,
            // the item becomes visible; with the current index at 2 it is hidden.
            boolean newValue = this.audioService != null &&
                this.trackIndex != -1 &&
                this.isServicePlayingPlaylist() &&
                (!(this.playlist != null && this.playlist.getCurrentIndex() == trackIndex || this.audioService == null));

            // The menu is invalidated only when the visibility changes, so repeated broadcasts do
            // not rebuild it.
            if (currentValue != newValue) {
                gotoCurrentTrackItem.setVisible(newValue);
                this.invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when at least
     * one visibility changed.
     */
    final void updateDownloadMenuItems() {
        boolean invalidate = false;
        // Without a cache service or playlist all three items are hidden.
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                invalidate = true;
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                invalidate = true;
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                invalidate = true;
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentFile = getCurrentFile();
            final AudioItem item = this.playlist.getItem(trackIndex);
            // Download and cancel require a downloadable item that is not cached yet, delete a cached one.
            boolean isDownloadableFile =
                item != null &&
                item.isDownloadable() &&
                !audioCacheService.isCached(currentFile);

            if (this.downloadItem != null) {
                boolean oldVisible = this.downloadItem.isVisible();
                // Download also needs isDownloadable, so it hides while the file is queued,
                // downloading, downloaded or playing.
                boolean newVisible = isDownloadableFile && this.isDownloadable(currentFile);
                if (oldVisible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean oldVisible = this.cancelDownloadItem.isVisible();
                // Here cancel appears only for DOWNLOADING, while onPrepareOptionsMenu also shows
                // it for QUEUED.
                boolean newVisible =
                    isDownloadableFile &&
                        this.audioCacheService != null &&
                        this.audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
                if (oldVisible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                boolean oldVisible = this.deleteItem.isVisible();
                // Delete is shown only for a downloadable item whose file is in the cache.
                boolean newVisible =
                    item != null && item.isDownloadable() && this.audioCacheService != null &&
                    this.audioCacheService.isCached(getCurrentFile());
                if (oldVisible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            this.invalidateOptionsMenu();
        }
    }

    final void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Used when the player stops or plays another track, so the bar and time text show the start.
     */
    final void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar, the time labels and the play/pause buttons with AudioService when it is prepared on the current track,
     * otherwise with the position saved in the cache.
     */
    final void updateSeekBar() {
        // The view is looked up on every call, since onStop clears the seekBar field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {

            boolean isOnCurrentTrack = this.isServicePlayingPlaylist() && isServiceOnCurrentTrack();

            // the audio service is prepared for playing the current audio but the update isn't automatic unless the audio is playing, so
            // we should set it manually here.
            if (this.audioService.isPrepared() && isOnCurrentTrack) {

                // use duration of audio, not the seek bar (time total).
                int seekMax = this.audioService.getDuration();
                this.seekBar.setMax(seekMax);

                int seekProgress = this.audioService.getPosition();

                if (seekProgress > 0) {
                    this.seekBar.setProgress(seekProgress);
                    this.setCurrentTimeText(TimeFormatter.formatPosition(seekProgress));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int totalDuration = this.audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTimeText(TimeFormatter.formatPosition(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                // While playing, progressRunnable is posted to run one second later on the seek
                // bar.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                // see if we can get the saved position from the cache
                AudioItem item = this.playlist == null ? null : playlist.getItem(trackIndex);
                // Without a cache service or a shown item the bar goes back to 0.
                if (this.audioCacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int cachePosition = this.audioCacheService.getProgress(item.getFileUrl());
                    if (cachePosition > 0) {
                        this.seekBar.setProgress(cachePosition);
                        this.setCurrentTimeText(TimeFormatter.formatPosition(cachePosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
            }

            // A new listener is attached on each call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            // The buttons show pause only when the service is playing this playlist's shown track.
            boolean playing = this.audioService.isPlaying() && this.isServicePlayingPlaylist() && isServiceOnCurrentTrack();
            this.updateControlButtons(playing);
        }
    }

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    private ProgressTicker progressTicker;
    Runnable progressRunnable;

    final void startProgressUpdates() {
        // The running flag keeps the ticker from being posted twice; the first tick comes one
        // interval after this call.
        if (this.progressTicker != null && !this.progressTicker.running) {
            this.progressTicker.handler.postDelayed(this.progressTicker.runnable, this.progressTicker.interval);
            this.progressTicker.running = true;
        }
    }

    final void stopProgressUpdates() {
        // The ticker is stopped only once the current time view has been found, and that view is
        // made visible again.
        if (this.progressTicker != null && this.currentTimeText != null) {
            this.progressTicker.handler.removeCallbacks(this.progressTicker.runnable);
            this.progressTicker.running = false;
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    static void showPlayButton(Podcast7383_Episode episode) {
        episode.updateControlButtons(false);
    }

    @Override
    public void onBackPressed() {
        // PlaybackController is told about leaving before finish closes the activity.
        PlaybackController.leaveActivity(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean returnVal = true;

        // Cache actions call the bound AudioCacheService directly and otherwise send the matching
        // intent with startService, so they still reach the service while unbound; cancel has no
        // such fallback and does nothing while unbound.
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_PLAY_DOWNLOADED: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", true);
                    this.startService(downloadIntent);
                }
                break;
            }
            case CONTEXT_MENU_ID_DOWNLOAD: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            }
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            }
            case CONTEXT_MENU_ID_DELETE: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", getCurrentFile());
                    this.startService(deleteIntent);
                }
                break;
            }
            case CONTEXT_MENU_ID_PAUSE: {
                // Pause applies only when the service is on this track; pausePlayback checks the
                // playlist too.
                if (this.isServiceOnCurrentTrack()) {
                    this.pausePlayback();
                }
                break;
            }
            case CONTEXT_MENU_ID_STREAM: {
                // the Stream menu item always streams the track.
                startPlayback(PlayMode.STREAM);
                break;
            }
            case CONTEXT_MENU_ID_PLAY: {
                // the Play menu item follows the play mode from the preferences.
                startPlayback(playerMode);
                break;
            }
            case CONTEXT_MENU_ID_STOP: {
                // Stop is sent only while the service plays this playlist, whichever track it is
                // on.
                if (this.isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.STOP", null, this, AudioService.class);
                    this.startService(stopIntent);
                }
                break;
            }
            // Rewind seeks the player to 0 and resets the stored position of the playlist's current
            // item, the one the player holds.
            case CONTEXT_MENU_ID_REWIND: {
                if (this.isServicePlayingPlaylist()) {
                    int startingPos = 0;

                    audioService.seekTo(startingPos);

                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setItemValue(currentItem.getFileUrl(), 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isServiceOnCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            default: {
                returnVal = super.onContextItemSelected(item);
                break;
            }
        }

        return returnVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.podcast_episode_podcast7383);

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the buttons for a context menu gives them the long-press menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Each entry of activity_classes is prefixed with the package name and compared with this
        // activity's fixed class name; for example a matching entry at position 3 sets
        // activityIndex to 3.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_classes);
            String packagePrefix = this.getPackageName() + ".";
            String currentClassName = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383";
            int index = -1;
            int i = 0;
            int length = classNames.length;
            while (i < length) {
                if (currentClassName.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
                i++;
            }

            this.activityIndex = index;
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, true);

            if (this.activityIndex >= 0) {
                UiHelper.setTitle(actionBar, UiHelper.getActivityTitle(this, activityIndex));
            } else {
                UiHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImage.load(this.backgroundImage, this.getResources());
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB colour with alpha 0x7F, so the frosting is a half-transparent dark grey over
            // the background image.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // The restored index is kept in trackIndex so onStart can load it once the playlist is
        // read from the intent.
        if (savedInstanceState != null) {
            int newTrackIndex = savedInstanceState.getInt(KEY_TRACK);
            this.trackIndex = newTrackIndex;
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent startIntent = this.getIntent();
            if (startIntent != null) {
                int newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = startIntent.getParcelableExtra("PLAYLIST");
                loadTrack(newTrackIndex);
            }
        }

        PlaybackController.initialize(this);

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            // cannot add anything
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The menu keeps only its header without a cache service and a playlist.
            if (audioCacheService == null || playlist == null) {
                // nothing to offer without the audio cache service and a playlist
            } else {
                String currentFile = getCurrentFile();
                final AudioItem item = playlist.getItem(trackIndex);
                // The menu has two layouts: one for files that are cached or not downloadable, and
                // one with download options for downloadable files not yet cached.
                boolean isDownloadableFile =
                    item != null &&
                    item.isDownloadable() &&
                    !audioCacheService.isCached(currentFile);

                if (!isDownloadableFile) {
                    // download options not present for a file that is already downloaded or ineligible for download.
                    if (this.audioService == null) {
                        if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for this track only while it is playing or paused.
                        if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                        }
                    }

                    // allow rewind once playback has moved past the start

                    if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                        addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
                    }

                    if (this.audioCacheService.isCached(this.getCurrentFile())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
                    }
                } else {
                    // download options present for a file that is not currently downloaded
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PLAY_DOWNLOADED, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    String fileUrl = this.getCurrentFile();
                    CacheStatus status = this.audioCacheService == null ?
                        null :
                        this.audioCacheService.getStatus(fileUrl);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; NONE or QUEUED, for example, allow it.
                    boolean isStreamable =
                        this.audioCacheService != null &&
                        status != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED;

                    if (isStreamable) {
                        addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
                    }

                    // isServiceOnCurrentTrack is false without audioService, so it guards the
                    // isPlaying and isPaused calls.
                    if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }

                    // allow rewind once playback has moved past the start

                    if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                        addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
                    }

                    if (this.audioCacheService.isCached(this.getCurrentFile())) {
                        addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            // Dialog 0 comes from AboutDialog; other ids go to the default handling.
            case 0: {
                // Dialog id 0 is built by AboutDialog.create; other ids use the default handling.
                result = AboutDialog.create(this);
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so updateDownloadMenuItems, updateGotoCurrentTrackItem and
        // onPrepareOptionsMenu can change their visibility later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider share = (ShareActionProvider) item.getActionProvider();
                // The provider's share history is kept in share_history.xml.
                share.setShareHistoryFileName("share_history.xml");

                String title = this.getTitle().toString();
                String body = "";

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.getTitle();
                        String author = currentItem.getAuthor();
                        String subtitle = currentItem.getSubtitle();
                        String dateText = currentItem.getDateText();

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        // Author, subtitle and date go in parentheses after the title, joined by
                        // commas, e.g. "Title (Author, Subtitle, date)" or "Title (Subtitle,
                        // date)"; a date the parser rejects is left out.
                        if (hasAuthor || hasSubtitle || hasDate) {
                            title = title + " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasSubtitle) {
                                    title += ", "+subtitle;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if (d != null) {
                                        title += ", "+DateUtils.formatDateTime(this, d.getTime(), DATE_SHORT);
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if (d != null) {
                                        title += ", "+DateUtils.formatDateTime(this, d.getTime(), DATE_SHORT);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(dateText);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DATE_SHORT);
                                }
                            }
                            title += ")";
                        }

                        // The body is the decorated title, a space and the file URL; without a
                        // playlist it is the activity title alone.
                        body = title + " ";
                        body += currentItem.getFileUrl();
                    }
                } else {
                    body = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the body in the text sent with ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, body));

                share.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The common menu items are added after this screen's own items.
        UiHelper.inflateCommonMenu(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // PlaybackController is released before super.onDestroy.
        PlaybackController.release(this);

        super.onDestroy();
        if (this.backgroundImage != null) {
            // Both drawables are cleared so the view no longer holds the loaded background image.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // setIntent makes later getIntent calls, such as in onStart, see the new intent.
            this.setIntent(newIntent);

            Playlist newPlaylist = newIntent.getParcelableExtra("PLAYLIST");
            // The current playlist is kept when the new intent has none.
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int index = newIntent.getIntExtra("TRACK_INDEX", -1);
            // Without TRACK_INDEX the shown track stays as it was.
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        // The download, cancel, delete, stop and rewind items act like the matching context menu
        // items.
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            }
            case R.id.delete: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    deleteIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", getCurrentFile());
                    this.startService(deleteIntent);
                }
                break;
            }
            case R.id.stop: {
                if (this.isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.STOP", null, this, AudioService.class);
                    this.startService(stopIntent);
                }
                break;
            }
            case R.id.rewind: {
                if (this.isServicePlayingPlaylist()) {
                    int startingPos = 0;

                    audioService.seekTo(startingPos);

                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setItemValue(currentItem.getFileUrl(), 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isServiceOnCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case R.id.goto_current_track: {
                // Goto loads the playlist's current index and shows a toast when there is no
                // playlist or that index is -1.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    int pos = playlist.getCurrentIndex();
                    if (pos == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(pos);
                    }
                }
                break;
            }
            default: {
                // Items neither the common handler nor the superclass handles make the method
                // return false.
                if (!UiHelper.handleCommonMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
                    returnVal = false;
                }
                break;
            }
        }

        return returnVal;
    }

    @Override
    protected void onPause() {
        // PlaybackController pauses its updates and suspends before super.onPause.
        PlaybackController.pauseUpdates();
        PlaybackController.suspend(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update gotoCurrentTrackItem, too
        if (gotoCurrentTrackItem != null) {
            // Goto is visible only when the service plays this playlist, its current index is set
            // and it differs from the shown track.
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean serviceMatches = playlist.contains(audioService.getPlaylistId());
                int current = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(serviceMatches && current != -1 && current != trackIndex);
            }
        }
        // Unlike updateDownloadMenuItems, this sets all visibilities each time the menu is
        // prepared, and cancel shows for QUEUED as well as DOWNLOADING.
        if (this.audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadableFile =
                item != null &&
                item.isDownloadable() &&
                !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableFile && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.isCached(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackController.resume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Bundle key for trackIndex in the saved instance state.
     */
    private static final String KEY_TRACK = "Track";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this index back when the activity is recreated.
        outState.putInt(KEY_TRACK, trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // PlaybackController is activated before the playlist and track are loaded.
        PlaybackController.activate(this);

        if (playlist == null) {
            this.playlist = this.getIntent().getParcelableExtra("PLAYLIST");
        }

        // A restored trackIndex takes priority over the TRACK_INDEX extra; at this point the
        // services may not be bound yet, so loadTrack skips its cache and player parts through
        // their null checks.
        if (playlist == null) {
        } else if (this.trackIndex != -1) {
            loadTrack(this.trackIndex);
        } else {
            Intent startIntent = this.getIntent();
            if (startIntent == null) {
            } else {
                int newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                if (newTrackIndex != -1) {
                    loadTrack(newTrackIndex);
                }
            }
        }

        // The play mode is read on every start so preference changes apply when the activity
        // returns.
        playerMode = PodcastPreferences.getPlayMode(this);

        // A bind is requested only when not bound and no request is pending; player type 2 marks
        // this activity's player in the START intent.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop clears the
        // fields so the next start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Podcast7383_Episode$AudioServiceReceiver(this);

            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new Podcast7383_Episode$FileDownloaderReceiver(this);

            if (this.fileDownloaderReceiver != null) {
                registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter cacheItemFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADED");
            cacheItemFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE");
            cacheItemFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheItemFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DELETED");
            cacheItemFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.CANCELLED");
            cacheItemFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR");
            cacheItemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new Podcast7383_Episode$AudioCacheServiceReceiver(this);

            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, cacheItemFilter);
            }
        }

        // Does nothing until audioService is set, because its body requires the service.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before unbinding, directly while bound and otherwise through a
        // SAVE_CACHE intent to the service.
        if (this.audioCacheService != null) {
            this.audioCacheService.saveCache(CACHE_FILENAME);
        } else {
            Intent saveCacheIntent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            saveCacheIntent.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FILENAME", CACHE_FILENAME);
            this.startService(saveCacheIntent);
        }

        // The bind-requested flag is cleared along with the bound flag so onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The cached views are cleared so later calls look them up again.
        this.statusText = null;
        this.seekBar = null;

        // PlaybackController is stopped after all services and receivers are released.
        PlaybackController.stop();
    }
}
