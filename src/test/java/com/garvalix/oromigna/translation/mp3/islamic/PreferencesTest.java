/*
 * One Robolectric test that follows the default play mode from the preferences screen to the
 * episode screen's play button. It opens the episode screen from the list, reaches
 * PodcastPreferences through the options menu with ListScreenTest.chooseOption, and changes
 * DEFAULT_PLAY_MODE from stream to download in its dialog. It then resumes the episode screen and
 * checks that play starts a FileDownloader for the first episode and never AudioService.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The default play mode: chosen in PodcastPreferences, followed by the episode screen's play. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void chosenPlayModeShowsAndDecidesTheEpisodePlay() throws Exception {
		// External storage is marked mounted before the host boots and the list launches.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppStart.bootHost();
		Podcast7383 list = AppStart.launch().get();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActivityController<Podcast7383_Episode> episodeScreen = Robolectric.buildActivity(
				Podcast7383_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
		AppStart.settle();
		Podcast7383_Episode episode = episodeScreen.get();

		ListScreenTest.chooseOption(episode, R.id.preferences);
		Intent open = shadowOf(episode).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
		// The episode screen is paused and stopped as when the preferences screen covers it, so
		// restart().resume() later follows the return path.
		episodeScreen.pause().stop();
		ActivityController<PodcastPreferences> prefsScreen = Robolectric.buildActivity(PodcastPreferences.class, open).setup();
		PodcastPreferences prefs = prefsScreen.get();
		ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(prefs.getString(R.string.play_mode_stream), mode.getSummary().toString());

		ListView items = prefs.getListView();
		// The first preference row opens its choice dialog; the 100 ms idles let the dialog show
		// and then apply the choice, and item 1 selects download.
		items.performItemClick(items.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(prefs.getString(R.string.play_mode_download), mode.getSummary().toString());
		prefsScreen.pause().stop().destroy();

		episodeScreen.restart().resume();
		AppStart.settle();
		episode.findViewById(R.id.play).performClick();
		boolean downloading = false;
		Intent started;
		// Every started service is drained in order: any AudioService fails the test, and a
		// FileDownloader carrying the first episode's URL as EXTRA_FROM_URI counts as the
		// download.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String service = started.getComponent().getClassName();
			assertFalse("streamed instead of downloading", service.equals(AudioService.class.getName()));
			downloading |= service.equals(FileDownloader.class.getName())
					&& "http://localhost:8383/episode1.mp3".equals(started.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		assertTrue(downloading);
	}
}
