/*
 * Robolectric tests of the row menu's track-info entry. Choosing it shows a progress dialog under
 * id 3 while the episode is read, then replaces it with an info dialog under id 2 filled from the
 * shadow retriever's tags, or shows a toast when the read throws. Each test launches the list
 * after booting the host and calls AppStart.settle after each action before asserting. One test
 * pauses the read executor so a read can be cancelled before it runs.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A row's track-info entry: the progress dialog, then the episode's tags or the read error. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** The data source the file task hands the retriever: the episode's URL with a headers map. */
	private static final DataSource EPISODE1 = DataSource.toDataSource("http://localhost:8383/episode1.mp3",
			new HashMap<String, String>());
	/**
	 * The launched list activity, replaced before every test.
	 */
	private Podcast7383 list;

	@Before
	public void start() throws Exception {
		// The host is booted before the activity is launched.
		AppStart.bootHost();
		list = AppStart.launch().get();
	}

	@Test
	public void trackInfoShowsTheEpisodeTagsAndOkClosesIt() throws Exception {
		// Tags are registered before the menu choice so the read of row 0's episode finds them.
		ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Faatihaa");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sheekh Muhammad");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
		ListScreenTest.chooseRowMenuItem(list, 0, R.string.track_info_dialog_title);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress dialog is the one the activity manages under id 3.
		assertSame(progress, shadowOf(list).getDialogById(3));
		AppStart.settle();

		// Once settled, the progress dialog is gone and the info dialog has taken its place under
		// id 2.
		assertNull(shadowOf(list).getDialogById(3));
		AlertDialog info = (AlertDialog) shadowOf(list).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Al-Faatihaa", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Sheekh Muhammad", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2012", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// The description is expected from row 0's entry in the resource array, not from the
		// retriever.
		assertEquals(list.getResources().getStringArray(R.array.Podcast7383_track_descriptions)[0],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// No album tag is registered, so the album heading, album text and shoutcast line are
		// expected hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// Clicking OK must both dismiss dialog 2 and remove it from the activity.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertFalse(info.isShowing());
		assertNull(shadowOf(list).getDialogById(2));
	}

	@Test
	public void trackInfoAfterACancelledReadShowsTheInfo() throws Exception {
		PausedExecutorService reads = new PausedExecutorService(); // a read waits until runAll: back comes first
		ShadowPausedAsyncTask.overrideExecutor(reads);
		ListScreenTest.chooseRowMenuItem(list, 0, R.string.track_info_dialog_title);
		// Cancelling the progress dialog happens while the read is still queued.
		ShadowDialog.getLatestDialog().cancel();
		AppStart.settle();

		ListScreenTest.chooseRowMenuItem(list, 1, R.string.track_info_dialog_title);
		// This runs every queued read, including any left from the cancelled choice, which must
		// not block row 1's dialog.
		reads.runAll();
		AppStart.settle();
		AlertDialog info = (AlertDialog) shadowOf(list).getDialogById(2);
		assertTrue(info.isShowing());
		// Row 1 has no registered tags, so its expected title is row 1's entry in the titles
		// array.
		assertEquals(list.getResources().getStringArray(R.array.Podcast7383_track_titles)[1],
				((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void unreadableEpisodeShowsTheErrorInstead() throws Exception {
		// The shadow retriever throws for this source, standing for a file it cannot read.
		ShadowMediaMetadataRetriever.addException(EPISODE1, new IllegalArgumentException("unreadable"));
		ListScreenTest.chooseRowMenuItem(list, 0, R.string.track_info_dialog_title);
		AppStart.settle();
		assertNull(shadowOf(list).getDialogById(3));
		assertNull(shadowOf(list).getDialogById(2));
		// The toast names row 0's episode, and neither dialog may remain.
		assertEquals(list.getString(R.string.unable_to_read_track_info, "Suuraa Al-Faatihaa: Hiika Afaan Oromootiin"),
				ShadowToast.getTextOfLatestToast());
	}
}
