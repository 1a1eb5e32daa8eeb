/*
 * Robolectric tests that boot the AppStart host, launch the list activity and drive it as a user
 * would: the repeat box, each row's long-press menu, the options menu and the store link. The two
 * static helpers, chooseRowMenuItem and chooseOption, are shared with other tests; PreferencesTest
 * also uses chooseOption. Each test starts from the fresh list activity made in start(). After any
 * action that reaches AudioService, AppStart.settle is called before the service's state is read.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screen's buttons, options menu, common menu and row menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * The package id that each store URI is expected to end with; the three store tests compare
	 * whole URIs built from it.
	 */
	static final String ID = "com.garvalix.oromigna.translation.mp3.islamic";
	private Podcast7383 list;

	/**
	 * The host is booted before launch, and every test gets a new list activity from
	 * AppStart.launch.
	 */
	@Before
	public void start() throws Exception {
		AppStart.bootHost();
		list = AppStart.launch().get();
	}

	/** Long-presses a row and chooses the entry titled titleRes in its context menu. */
	static void chooseRowMenuItem(Podcast7383 activity, int row, int titleRes) {
		// getChildAt counts laid-out children, so row must be one of the rows currently on screen.
		ListView listView = activity.getListView();
		listView.getChildAt(row).performLongClick();
		// The long press shows the row menu as an AlertDialog, so the latest dialog is that menu.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		// Entries are matched by their localized title text, and the first match is clicked; if
		// none matches, the error names the missing title.
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).toString().equals(activity.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + activity.getString(titleRes) + " entry in the row menu");
	}

	/** Opens the options menu as the window does and chooses the entry, which must be shown. */
	static void chooseOption(Activity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Creating and then preparing the panel menu, in the order the window uses, gives items
		// their final visibility before the lookup, so an item hidden in the prepare step fails
		// the assertion.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertTrue(activity.getResources().getResourceEntryName(id) + " not shown", item != null && item.isVisible());
		// Selecting through the options panel feature reaches the activity's item handling as a
		// real tap would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	@Test
	public void controlsAndMenusDriveThePlaylist() throws Exception {
		// The repeat box cycles through three states: the first click gives ONE_TRACK with its
		// toast, the second repeats all songs, and the third returns to OFF.
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		// Streaming row 1 from its menu starts AudioService; settle runs before the service is
		// fetched and checked.
		chooseRowMenuItem(list, 1, R.string.audio_context_menu_stream);
		AppStart.settle();
		AudioService audio = (AudioService) AppStart.service(AudioService.class.getName());
		assertTrue(audio.isPlaying());

		chooseOption(list, R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast7383_Episode.class.getName(), episode.getComponent().getClassName());
		// The episode screen opens on the track that is playing, 1; the default -1 makes a missing
		// extra fail.
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

		chooseOption(list, R.id.stop);
		AppStart.settle();
		assertEquals(PlayerState.Stopped, audio.getPlayerState());

		chooseRowMenuItem(list, 0, R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is listening_to formatted with the row's title, followed by a space and
		// the episode URL.
		assertEquals(list.getString(R.string.listening_to, "Suuraa Al-Faatihaa: Hiika Afaan Oromootiin")
				+ " http://localhost:8383/episode1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		chooseOption(list, R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(list.getString(R.string.about_text), ((ShadowAlertDialog) shadowOf(about)).getMessage().toString());
	}

	/** Makes an activity answer VIEW links of the scheme, as a store or browser app would. */
	private void installViewerFor(String scheme) {
		ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(list.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/**
	 * Picks the market option and returns the data URI of the activity it started.
	 */
	private String storeLinkSent() {
		chooseOption(list, R.id.market);
		return shadowOf(list).getNextStartedActivity().getDataString();
	}

	@Test
	public void storeLinkOnAnAmazonDeviceGoesToAmazon() {
		// With the manufacturer set to Amazon, the amzn link is sent even though no viewer is
		// installed in this test.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/" + ID, storeLinkSent());
	}

	@Test
	public void storeLinkOpensTheInstalledMarket() {
		installViewerFor("market");
		assertEquals("market://details?id=" + ID, storeLinkSent());
	}

	@Test
	public void storeLinkWithoutAMarketOpensTheWebStore() {
		// checkActivities(true) makes startActivity throw ActivityNotFoundException for intents
		// that nothing resolves; with only an http viewer present, the link sent is the web store
		// one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installViewerFor("http");
		assertEquals("http://play.google.com/store/apps/details?id=" + ID, storeLinkSent());
	}

	@Test
	public void homeReturnsToTheTopOfTheList() {
		shadowOf(list).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast7383.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP is checked as a bit, because other flags may also be set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
