/*
 * Robolectric tests that play the host's episodes through AudioService and check its state after
 * each action. The helpers click, rowItem and menu each perform one action and then call
 * AppStart.settle. pass moves the main looper's clock forward, which is how the playback position
 * advances and tracks reach their end. rowStatus reads what a row shows. The tests cover the list
 * controls, the episode screen, repeat modes at the last track, and the state that play, pause,
 * stop, next and previous lead to.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Playback: an episode played and controlled from the list and from the episode screen,
 * then the rules it rests on: repeat modes at the playlist's end and the state each action leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/** Past the end of an episode (AppStart gives each two minutes). */
	private static final Duration PAST_END = Duration.ofMillis(AppStart.MEDIA_DURATION_MS + 1000);

	private Podcast7383 list;

	@Before
	public void setUp() throws Exception {
		AppStart.bootHost();
		list = AppStart.launch().get();
	}

	private static AudioService audio() throws Exception {
		return (AudioService) AppStart.service(AudioService.class.getName());
	}

	/**
	 * Settling after each click means the service is read once the action is done;
	 * theStateEachActionLeadsTo bypasses this on purpose to get a pause in while a track is
	 * preparing.
	 */
	private static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		AppStart.settle();
	}

	/** A row's context item: the group the list screen adds, the row's position as its id. */
	private void rowItem(int group, int row) throws Exception {
		// The item's id is the row and its group selects the action: the tests use 15 to start
		// that row playing and 18 to rewind it.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		list.onContextItemSelected(item);
		AppStart.settle();
	}

	private void menu(int id) throws Exception {
		shadowOf(list).clickMenuItem(id);
		AppStart.settle();
	}

	/** The status line the list shows in a row ("" while hidden). */
	private String rowStatus(int row) {
		TextView status = (TextView) list.getListView().getChildAt(row).findViewById(R.id.list_item_status);
		// A hidden status reads as "", so a row that is not playing compares equal to "".
		return (status.getVisibility() == View.VISIBLE) ? status.getText().toString() : "";
	}

	private static void pass(Duration time) throws Exception {
		// idleFor advances the looper clock and runs the tasks that fall due; settle then lets the
		// service catch up.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		AppStart.settle();
	}

	@Test
	public void playAndControlFromTheList() throws Exception {
		click(list, R.id.play);
		AudioService audio = audio();
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertEquals(0, audio.getTrackIndex());
		assertEquals(list.getString(R.string.status_playing), rowStatus(0));

		// Next and prev keep the Playing state, and the status line moves from row 0 to row 1.
		click(list, R.id.next);
		assertEquals(1, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertEquals(list.getString(R.string.status_playing), rowStatus(1));
		assertEquals("", rowStatus(0));
		click(list, R.id.prev);
		assertEquals(0, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());

		pass(Duration.ofSeconds(5));
		assertTrue(audio.getPosition() >= 5000);
		// After 5 s the position is at least 5000; the group-18 rewind brings it below 1000.
		rowItem(18, 0);
		assertTrue("rewound to " + audio.getPosition(), audio.getPosition() < 1000);

		pass(Duration.ofSeconds(3));
		click(list, R.id.pause);
		assertEquals(PlayerState.Paused, audio.getPlayerState());
		// The position taken at pause must not change over the next 3 s, so time spent paused is
		// not counted.
		int paused = audio.getPosition();
		pass(Duration.ofSeconds(3));
		assertEquals(paused, audio.getPosition());

		click(list, R.id.stop);
		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		// Stop resets the position to 0 and hides the row's status.
		assertEquals(0, audio.getPosition());
		assertEquals("", rowStatus(0));

		// Group 15 starts track 2 directly from the stopped state.
		rowItem(15, 2);
		assertEquals(2, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertEquals(list.getString(R.string.status_playing), rowStatus(2));
	}

	@Test
	public void playFromTheEpisodeScreen() throws Exception {
		// The row click only records a started intent, so the test builds the episode activity
		// itself from that intent.
		list.getListView().performItemClick(null, 0, 0);
		Intent started = shadowOf(list).getNextStartedActivity();
		Podcast7383_Episode episode = Robolectric.buildActivity(Podcast7383_Episode.class, started).setup().get();
		AppStart.settle();

		click(episode, R.id.play);
		AudioService audio = audio();
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertEquals(0, audio.getTrackIndex());
		assertEquals(episode.getString(R.string.status_playing),
				((TextView) episode.findViewById(R.id.status_text)).getText().toString());
		// While playing, pause is shown in place of play.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		click(episode, R.id.pause);
		assertEquals(PlayerState.Paused, audio.getPlayerState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		// a seek while paused: the bar keeps it and play goes on from there
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		seekBar.setProgress(60000);
		// The listener is called with fromUser set to true, as for a drag; while paused, the bar
		// must keep 60000 and the service must move to at least 60000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		AppStart.settle();
		assertEquals(60000, seekBar.getProgress());
		assertTrue("seeked to " + audio.getPosition(), audio.getPosition() >= 60000);
		click(episode, R.id.play);
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertTrue("resumed at " + audio.getPosition(), audio.getPosition() >= 60000);

		// Passing the end of track 0 moves to track 1, and the episode screen follows with its
		// index and title.
		pass(PAST_END);
		assertEquals(1, audio.getTrackIndex());
		assertEquals(1, episode.trackIndex);
		assertEquals(list.getResources().getStringArray(R.array.Podcast7383_track_titles)[1],
				((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void repeatModesAtThePlaylistsEnd() throws Exception {
		AudioService audio = audio();
		// In single-repeat mode, the last track (2) plays again from its start once it ends, so
		// the position is back under 10 s.
		menu(R.id.repeat_mode_single);
		rowItem(15, 2);
		pass(PAST_END);
		assertEquals(2, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());
		assertTrue("replayed at " + audio.getPosition(), audio.getPosition() < 10000);

		// Switched to all while track 2 plays, the end of the last track wraps round to track 0.
		menu(R.id.repeat_mode_all);
		pass(PAST_END);
		assertEquals(0, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());

		// With repeat off, the end of the last track stops playback, keeps index 2 and resets the
		// position to 0.
		menu(R.id.repeat_mode_off);
		rowItem(15, 2);
		pass(PAST_END);
		assertEquals(2, audio.getTrackIndex());
		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		assertEquals(0, audio.getPosition());
	}

	@Test
	public void theStateEachActionLeadsTo() throws Exception {
		AudioService audio = audio();
		// a pause that comes while the track is being prepared keeps it waiting
		list.findViewById(R.id.play).performClick();
		list.findViewById(R.id.pause).performClick();
		AppStart.settle();
		assertEquals(PlayerState.Paused, audio.getPlayerState());
		assertTrue(audio.isPrepared());

		click(list, R.id.play);
		assertEquals(PlayerState.Playing, audio.getPlayerState());

		click(list, R.id.stop);
		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		// Stop also leaves the player unprepared.
		assertTrue(!audio.isPrepared());

		// next and previous while stopped move the track but start nothing
		click(list, R.id.next);
		assertEquals(1, audio.getTrackIndex());
		assertEquals(PlayerState.Stopped, audio.getPlayerState());
		click(list, R.id.prev);
		// The first prev returns to 0, and the second, at track 0, leaves the index at 0.
		click(list, R.id.prev);
		assertEquals(0, audio.getTrackIndex());
		assertEquals(PlayerState.Stopped, audio.getPlayerState());

		// a stopped track is prepared again
		click(list, R.id.play);
		assertEquals(0, audio.getTrackIndex());
		assertEquals(PlayerState.Playing, audio.getPlayerState());
	}
}
