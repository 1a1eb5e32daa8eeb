/*
 * Robolectric tests of Podcast7383_PlaylistManager, which loads, expands and saves the playlist
 * file. setUp registers a receiver for the manager's four broadcasts and records each one as its
 * name, with the manager's status appended to all but PLAYLIST_EXPANDED. Tests compare that
 * ordered event list with the expected one. The cases are first launch, second launch and refresh;
 * a saved file that is too old, dated in the future or cut short; and a direct SAVE then LOAD
 * round trip compared field by field.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The episode list: its playlist loaded, expanded and saved by Podcast7383_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Broadcasts are named ACTION + "broadcast." + name, and commands ACTION + "action." + name.
	 */
	private static final String ACTION = "com.garvalix.oromigna.translation.mp3.islamic.Podcast7383.PlaylistManager.";
	/**
	 * Prefix for the FILENAME and PLAYLIST extras of the manager's intents.
	 */
	private static final String EXTRA = "com.garvalix.oromigna.translation.mp3.islamic.PlaylistManager.extra.";
	private static final String FILE = "Podcast7383_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Each manager broadcast, with the status when it arrived (an expansion saves at once). */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		AppStart.bootHost();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(ACTION + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The event name is the part after the last dot: "...broadcast.PLAYLIST_LOADED"
				// gives "PLAYLIST_LOADED", recorded for example as "PLAYLIST_LOADED:FRESH".
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				events.add(name.equals("PLAYLIST_EXPANDED") ? name : name + ":" + Podcast7383_PlaylistManager.getStatus(app));
			}
		}, filter, Context.RECEIVER_EXPORTED);
	}

	@Test
	public void firstStartExpandsAndSavesSecondStartLoadsRefreshExpands() throws Exception {
		// On first launch there is no file, so the events are NOT_FOUND followed by an expansion,
		// the rows match the title resource and the file is written.
		ActivityController<Podcast7383> first = AppStart.launch();
		String[] titles = app.getResources().getStringArray(R.array.Podcast7383_track_titles);
		assertEquals(Arrays.asList(titles), rows(first.get()));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED"), events);
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		// the player panel of the layout is the app's own SlidingPanel with its scrolling title
		TextView title = (TextView) first.get().findViewById(R.id.track_title);
		assertTrue(title instanceof ScrollingTextView && title.getParent().getParent() instanceof SlidingPanel);

		// The first activity is torn down and settled before the second launch, so the second one
		// reads the file the first saved.
		first.pause().stop().destroy();
		AppStart.settle();
		events.clear();
		Podcast7383 second = AppStart.launch().get();
		// The second launch loads a FRESH file and does no expansion.
		assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH"), events);
		assertEquals(Arrays.asList(titles), rows(second));

		events.clear();
		// Refresh expands again without a load.
		shadowOf(second).clickMenuItem(R.id.refresh);
		AppStart.settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
		assertEquals(Arrays.asList(titles), rows(second));
	}

	/**
	 * A saved playlist older than a day, saved "in the future" (a clock change) or cut short is
	 * not used: the list is expanded anew and saved again.
	 */
	@Test
	public void unusableSavedPlaylistIsExpandedAgain() throws Exception {
		// One launch creates the saved file that each round then alters.
		AppStart.launch().pause().stop().destroy();
		AppStart.settle();
		String[] expected = { "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING" };
		// Ages in ms: 90000000 is 25 hours, so the first save time is more than a day old and the
		// second is 25 hours ahead; 0 keeps the time current, but the file is truncated instead,
		// giving ERROR_LOADING rather than STALE.
		long[] ages = { 90000000L, -90000000L, 0L };
		for (int i = 0; i < ages.length; i++) {
			try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), FILE), "rw")) {
				file.seek(5); // after the magic number and the version: the save time
				file.writeLong(System.currentTimeMillis() - ages[i]);
				if (ages[i] == 0L) {
					// Cutting the file to 40 bytes leaves the header readable but the content
					// incomplete.
					file.setLength(40);
				}
			}
			events.clear();
			ActivityController<Podcast7383> controller = AppStart.launch();
			assertEquals(Arrays.asList(expected[i], "PLAYLIST_EXPANDED"), events);
			assertEquals(3, rows(controller.get()).size());
			controller.pause().stop().destroy();
			AppStart.settle();
			// Each round re-expands and saves again: the new save time is within a minute of now
			// and the file holds 3 items.
			PlaylistSerializer saved = new PlaylistSerializer();
			saved.load(app, FILE);
			assertTrue(Math.abs(System.currentTimeMillis() - saved.savedTime) < 60000);
			assertEquals(3, saved.items.length);
		}
	}

	/** SAVE then LOAD gives back the same playlist: items, texts, modes and position. */
	@Test
	public void savedPlaylistLoadsBackIdentical() throws Exception {
		// The two tracks differ in every field, and the repeat mode, index 1 and Paused are all
		// non-default, so a field dropped in saving would show.
		Playlist playlist = new PlaylistBuilder("Podcast7383/podcast_playlist_322239_286128_7383", Podcast7383_Episode.class.getName())
				.setPackageName(app.getPackageName()).setAlbumTitle("Album").setAlbumDetailsUrl("http://localhost:8383/")
				.setTracks(new String[] { "http://localhost:8383/episode1.mp3", "http://localhost:8383/episode2.mp3" },
						new String[] { "One", "Two" }, new String[] { "First", "Second" }, new String[] { "STREAM", "DOWNLOAD" })
				.setRepeatMode(RepeatMode.ALL_TRACKS).build();
		playlist.setCurrentIndex(1);
		playlist.setPlayerState(PlayerState.Paused);
		// SAVE and LOAD are started back to back with one settle; only LOADED:FRESH is expected,
		// so SAVE sends none of the four broadcasts.
		app.startService(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "PLAYLIST", playlist));
		app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		AppStart.settle();
		assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH"), events);
		Intent loaded = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(ACTION + "broadcast.PLAYLIST_LOADED")).findFirst().get();
		Playlist back = loaded.getParcelableExtra(EXTRA + "PLAYLIST");
		Playlist.beginCompare();
		assertTrue(back.isIdenticalTo(playlist));
		// The readable descriptions are compared as well, so a mismatch shows which field differs.
		assertEquals(describe(playlist), describe(back));
	}

	private Intent manager(String action) {
		return new Intent(ACTION + "action." + action, null, app, Podcast7383_PlaylistManager.class);
	}

	private static String describe(Playlist p) {
		// Playlist fields are joined with "|", then each item's fields are joined with commas.
		StringBuilder text = new StringBuilder(p.getId() + "|" + p.getActivityClassName() + "|" + p.getPackageName() + "|"
				+ p.getAlbumTitle() + "|" + p.getAlbumDetailsUrl() + "|" + p.getMediaType() + "|" + p.getFolder() + "|"
				+ p.getCurrentIndex() + "|" + p.getPlayerState() + "|" + p.getShuffleMode() + "|" + p.getRepeatMode());
		for (int i = 0; i < p.getSize(); i++) {
			AudioItem item = p.getItem(i);
			text.append("|" + item.getFileUrl() + "," + item.getTitle() + "," + item.getDescription() + ","
					+ item.getPlayMode() + "," + item.isPlaying());
		}
		return text.toString();
	}

	/** The titles the list's rows show. */
	private static List<String> rows(Podcast7383 activity) {
		ListView list = activity.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds every adapter row, not only the ones laid out
			// on screen.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title)).getText().toString());
		}
		return titles;
	}
}
