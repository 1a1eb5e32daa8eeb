/*
 * Tests the episode screen as it is reached from the list. Each test boots AppStart's host,
 * launches the list, and opens an episode by replaying the intent that the list's click starts.
 * Tests then press play and pause, use the options menu, or seed the audio cache directly. They
 * check labels, view visibility and the AudioService that AppStart created. Menu checks build and
 * prepare a new menu each time, so they see the state at that moment.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The episode screen, opened from the list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

	private Podcast7383 list;

	@Before
	public void start() throws Exception {
		// A new host and list for each test, so a player started in one test is not seen by the
		// next.
		AppStart.bootHost();
		list = AppStart.launch().get();
	}

	private Podcast7383_Episode tapEpisode(int position) throws Exception {
		// Both position and id are the row index. The view is null because the click handler is
		// called directly.
		list.onListItemClick(list.getListView(), null, position, position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		Podcast7383_Episode episode = Robolectric.buildActivity(Podcast7383_Episode.class, intent).setup().get();
		AppStart.settle();
		return episode;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Opens the options menu as the window does: create, then prepare. */
	private static boolean menuShows(Activity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Visibility is read after prepare, which is where it can follow the current cache and
		// player state.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id).isVisible();
	}

	@Test
	public void tappedEpisodeShowsPlaysAndGoesBack() throws Exception {
		String[] titles = list.getResources().getStringArray(R.array.Podcast7383_track_titles);
		String[] descriptions = list.getResources().getStringArray(R.array.Podcast7383_track_descriptions);
		// Row 1 is the second of three tracks, hence "2 of 3".
		Podcast7383_Episode episode = tapEpisode(1);

		assertEquals(titles[1], text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals(View.GONE, shown(episode, R.id.date_text));
		assertEquals(descriptions[1], text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		AppStart.settle();
		AudioService player = (AudioService) AppStart.service(AudioService.class.getName());
		assertTrue(player.isPlaying());
		// The screen's play button plays its own track, index 1, not the list's first.
		assertEquals(1, player.getTrackIndex());
		assertEquals(View.GONE, shown(episode, R.id.play));
		assertEquals(View.VISIBLE, shown(episode, R.id.pause));
		assertEquals("Playing", text(episode, R.id.status_text));

		episode.findViewById(R.id.pause).performClick();
		AppStart.settle();
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, shown(episode, R.id.play));

		// Home must start the list activity again.
		shadowOf(episode).clickMenuItem(android.R.id.home);
		Intent back = shadowOf(episode).getNextStartedActivity();
		assertEquals(Podcast7383.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void gotoCurrentTrackLoadsTheEpisodeThatPlays() throws Exception {
		// The list's play button starts track 0, so the episode opened next shows a track other
		// than the playing one and offers the go-to item.
		list.findViewById(R.id.play).performClick();
		AppStart.settle();
		Podcast7383_Episode episode = tapEpisode(2);
		assertTrue(menuShows(episode, R.id.goto_current_track));

		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		AppStart.settle();
		// Going to the current track reloads the screen with track 0 ("1 of 3") in its playing
		// state. The item then disappears because the screen shows the playing track.
		assertEquals("1 of 3", text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, shown(episode, R.id.pause));
		assertFalse(menuShows(episode, R.id.goto_current_track));
	}

	@Test
	public void episodeOpenedWhileItPlaysSaysPlaying() throws Exception {
		list.findViewById(R.id.play).performClick();
		AppStart.settle();
		Podcast7383_Episode episode = tapEpisode(0);
		assertEquals(View.VISIBLE, shown(episode, R.id.pause));
		assertEquals("Playing", text(episode, R.id.status_text));
	}

	@Test
	public void reopenedEpisodeResumesAtItsSavedPosition() throws Exception {
		AudioCacheService cache = (AudioCacheService) AppStart.service(AudioCacheService.class.getName());
		String url = list.getResources().getStringArray(R.array.Podcast7383_track_files)[0];
		// 7000 ms formats as "0:07": 0 minutes and 7 seconds, with the seconds padded to two
		// digits.
		cache.setItemValue(url, 7000); // paused at 0:07 before
		Podcast7383_Episode episode = tapEpisode(0);
		assertEquals("0:07", text(episode, R.id.time_current));

		episode.findViewById(R.id.play).performClick();
		AppStart.settle();
		AudioService player = (AudioService) AppStart.service(AudioService.class.getName());
		assertTrue(player.isPlaying());
		// Playback must resume from the saved position, not from zero; the assertion message shows
		// the actual position.
		assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 7000);
		assertTrue(cache.getProgress(url) >= 7000);
	}

	@Test
	public void menuFollowsTheCacheAndThePlayer() throws Exception {
		Podcast7383_Episode episode = tapEpisode(1);
		AudioCacheService cache = (AudioCacheService) AppStart.service(AudioCacheService.class.getName());
		String url = episode.getCurrentFile();
		assertTrue(menuShows(episode, R.id.download));
		assertFalse(menuShows(episode, R.id.cancel_download));
		assertFalse(menuShows(episode, R.id.delete));
		assertFalse(menuShows(episode, R.id.goto_current_track));

		// QUEUED and DOWNLOADING each show their own display text and offer cancel instead of
		// download.
		for (CacheStatus status : new CacheStatus[] { CacheStatus.QUEUED, CacheStatus.DOWNLOADING }) {
			cache.setStatus(url, status);
			AppStart.settle();
			assertEquals(status.name(), status.toDisplayText(episode), text(episode, R.id.status_text));
			assertTrue(status.name(), menuShows(episode, R.id.cancel_download));
			assertFalse(status.name(), menuShows(episode, R.id.download));
		}

		// Sets the flag together with DOWNLOADED, as a finished download leaves them. Delete then
		// replaces download and cancel.
		cache.setItemFlag(url, true);
		cache.setStatus(url, CacheStatus.DOWNLOADED);
		AppStart.settle();
		assertTrue(menuShows(episode, R.id.delete));
		assertFalse(menuShows(episode, R.id.download));
		assertFalse(menuShows(episode, R.id.cancel_download));
	}

	@Test
	public void playPressedOnThePlayingEpisodeBeforeTheCacheReconnects() throws Exception {
		list.onListItemClick(list.getListView(), null, 0, 0);
		ActivityController<Podcast7383_Episode> screen = Robolectric.buildActivity(Podcast7383_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
		AppStart.settle();
		screen.get().findViewById(R.id.play).performClick();
		AppStart.settle();
		// From here on the cache service cannot be bound, so after the restart the screen has no
		// cache connection when play is pressed again. Playback must still start.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(list, AudioCacheService.class));
		screen.pause().stop().restart().resume();
		screen.get().findViewById(R.id.play).performClick();
		AppStart.settle();
		assertTrue(((AudioService) AppStart.service(AudioService.class.getName())).isPlaying());
	}

	@Test
	public void episodeOpenedWithoutATrackOffersNoDownload() throws Exception {
		// The intent carries only the playlist and no track, so the screen has no file to offer
		// for download.
		Intent intent = new Intent(list, Podcast7383_Episode.class).putExtra("PLAYLIST", list.playlist);
		Podcast7383_Episode episode = Robolectric.buildActivity(Podcast7383_Episode.class, intent).setup().get();
		AppStart.settle();
		assertFalse(menuShows(episode, R.id.download));
	}
}
