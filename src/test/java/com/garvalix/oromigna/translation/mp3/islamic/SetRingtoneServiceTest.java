/*
 * Tests SetRingtoneService, which takes an audio item, a folder and a ringtone type and answers
 * with one broadcast. setSound starts the service, waits for that broadcast and returns its
 * action. When the episode file is copied to the path AudioCacheMap gives for the URL, the answer
 * is RINGTONE_SET and the notification default points to content with the same bytes, marked
 * IS_NOTIFICATION. Without the file, the answer is ERROR and the default stays unset.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService makes a downloaded episode the default sound of a type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String NAME = "com.garvalix.oromigna.translation.mp3.islamic.SetRingtoneService.";
	private static final String URL = "http://localhost:8383/episode2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void downloadedEpisodeBecomesTheDefaultSound() throws Exception {
		// The stub episode is placed at the cache path derived from the URL, with its folders
		// created first.
		File file = new File(AudioCacheMap.cacheFilePath(URL));
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/host/episode2.mp3").toPath(), file.toPath());

		assertEquals(NAME + "RINGTONE_SET", setSound(RingtoneManager.TYPE_NOTIFICATION));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.Audio.Media.IS_NOTIFICATION }, null, null, null)) {
			assertTrue(row.moveToFirst() && row.getInt(0) == 1);
		}
		// Only the requested type is set; the ringtone default stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void episodeNotOnDiskIsAnError() throws Exception {
		assertEquals(NAME + "ERROR", setSound(RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Starts the service as the list screen does; returns the action of its answer. */
	private String setSound(int type) throws Exception {
		// The item is passed with STREAM mode and an empty description, yet the service finds the
		// file through the cache path.
		AudioItem item = new AudioItem(URL, "Seenaa Nabiyyii Muhammad (SAW)", "", PlayMode.STREAM);
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(NAME + "AUDIO_ITEM", item)
				.putExtra(NAME + "AUDIO_FOLDER", "Podcast7383").putExtra(NAME + "RINGTONE_TYPE", type));
		// Up to 50 settles are made while no broadcast has arrived; after that, exactly one
		// broadcast must have been sent.
		for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			AppStart.settle(); // the worker thread answers when it is done
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0).getAction();
	}
}
