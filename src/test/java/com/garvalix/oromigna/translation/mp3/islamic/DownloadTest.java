/*
 * Tests the audio cache with AppStart as host. Each test re-creates the services through bootHost,
 * then either clicks menus on the list and episode screens or calls AudioCacheService directly,
 * and settles until the cache reports the expected status. Two tests use the stub host on port
 * 8383 and its files under stubs/host. The others serve bytes from an in-process HttpServer on a
 * free port, so they can choose the content type and stall the body. Assertions read the cache
 * status, the cache file on disk, the progress bar, the status text and menu visibility.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads and the audio cache: the episode screen's download, download and play from
 * the list, delete, the cache across a restart; then host down, refused content type, a failed
 * download's message on the list and the episode screen, cancel and a missing cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * bootHost clears AppStart's static service map, so each test gets newly created services
	 * instead of ones left over from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		AppStart.bootHost();
	}

	/**
	 * This is the one AudioCacheService instance that AppStart created for this host, looked up by
	 * class name, so its state is the state the screens see.
	 */
	private static AudioCacheService cache() throws Exception {
		return (AudioCacheService) AppStart.service(AudioCacheService.class.getName());
	}

	/**
	 * Opens the screen the way a tap does: the list's click starts an activity, and the intent it
	 * recorded is used to build the episode activity. Settling afterwards runs queued service
	 * intents and main-looper work.
	 */
	private static ActivityController<Podcast7383_Episode> openEpisode(Podcast7383 list, int row) throws Exception {
		list.onListItemClick(list.getListView(), null, row, row);
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<Podcast7383_Episode> episode = Robolectric.buildActivity(Podcast7383_Episode.class, intent).setup();
		AppStart.settle();
		return episode;
	}

	/** The options menu as the episode screen builds and prepares it. */
	private static Menu menu(Podcast7383_Episode episode) {
		// Create, then prepare, as the window does, so that isVisible reports what onPreparePanel
		// sets for the current state.
		Menu menu = new com.android.internal.view.menu.MenuBuilder(episode);
		episode.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		episode.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Settles until the condition holds (downloads run on FileDownloader's worker thread). */
	private static void settleUntil(Callable<Boolean> done) throws Exception {
		// Runs up to 100 settles, and an idle settle alone takes at least 8 rounds of 25 ms (200
		// ms), so a worker-thread download gets about 20 seconds at least. The loop never fails by
		// itself, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.call(); i++) {
			AppStart.settle();
		}
	}

	@Test
	public void downloadPlaysFromDiskOutlivesRestartAndDeletes() throws Exception {
		AppStart.startStubHost();
		ActivityController<Podcast7383> list = AppStart.launch();
		ActivityController<Podcast7383_Episode> episode = openEpisode(list.get(), 0);
		String url = episode.get().getCurrentFile();
		// This is where the cache keeps the download for this URL. It is compared with the served
		// file's size and later checked for deletion.
		File file = new File(AudioCacheMap.cacheFilePath(url));

		shadowOf(episode.get()).clickMenuItem(R.id.download);
		settleUntil(() -> cache().getStatus(url) == CacheStatus.DOWNLOADED);
		assertEquals(new File("stubs/host/episode1.mp3").length(), file.length());
		ProgressBar bar = (ProgressBar) episode.get().findViewById(R.id.download_progress);
		// The bar counts KiB through toProgressValue, so a finished download leaves max and
		// progress equal; for example, a 2,097,152-byte file gives 2048.
		assertEquals(TimeFormatter.toProgressValue(file.length()), bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals(CacheStatus.DOWNLOADED.toDisplayText(episode.get()),
				((TextView) episode.get().findViewById(R.id.status_text)).getText().toString());
		// With the file cached, the menu offers delete instead of download.
		Menu menu = menu(episode.get());
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.delete).isVisible());

		// download and play (the row's context group 11): the file is there, so it plays from disk
		RoboMenuItem downloadAndPlay = new RoboMenuItem(0);
		// Only the group id is set on this item; the list chooses its action from that group.
		downloadAndPlay.setGroupId(11);
		list.get().onContextItemSelected(downloadAndPlay);
		AppStart.settle();
		AudioService audio = (AudioService) AppStart.service(AudioService.class.getName());
		assertTrue(audio.isPlaying());
		assertTrue(audio.isLocalPlayback());
		// Five seconds of looper time pass while the track plays. The test then expects the cache
		// to hold a saved position above zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int position = cache().getProgress(url);
		assertTrue(position > 0);

		// the app stops and starts again: the cache comes back from its file
		episode.pause().stop().destroy();
		list.pause().stop().destroy();
		AppStart.settle();
		// Each created service gets onDestroy. After this, only what was written to disk can carry
		// the cache into the new instances that bootHost and launch create.
		for (Service service : AppStart.services.values()) {
			service.onDestroy();
		}
		AppStart.settle();
		AppStart.bootHost();
		list = AppStart.launch();
		// Loading happens asynchronously, so the test waits for the URL to reappear before
		// comparing the restored position with the one saved before the stop.
		settleUntil(() -> cache().isCached(url));
		assertTrue(cache().isCached(url));
		assertEquals(position, cache().getProgress(url));

		// delete removes the file and its flag; download is offered again
		episode = openEpisode(list.get(), 0);
		assertTrue(menu(episode.get()).findItem(R.id.delete).isVisible());
		shadowOf(episode.get()).clickMenuItem(R.id.delete);
		// Deletion is checked both by the file on disk and by the cache flag.
		settleUntil(() -> !cache().isCached(url));
		assertFalse(file.exists());
		assertFalse(cache().isCached(url));
		menu = menu(episode.get());
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
	}

	/** Serves every path with the content type and body, the rest of the body once release opens. */
	private static HttpServer serve(String type, byte[] body, int before, CountDownLatch release) throws Exception {
		// Port 0 picks a free port, and url() reads the chosen port back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The header announces the full body length even though only before bytes go out at
			// first, so while release is closed the client sees an unfinished transfer.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, before);
				out.flush();
				// The wait is capped at 20 seconds, so the handler finishes even if nobody counts
				// down. A latch of 0 sends the whole body at once.
				release.await(20, TimeUnit.SECONDS);
				out.write(body, before, body.length - before);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server, String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	public void hostDownAndRefusedContentTypeEndInErrorWithoutFile() throws Exception {
		int closedPort;
		// Binds a free port and closes it right away, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		byte[] page = "<html>not here</html>".getBytes("UTF-8");
		// The whole page is sent at once, but with an HTML type.
		HttpServer server = serve("text/html; charset=utf-8", page, page.length, new CountDownLatch(0));
		try {
			for (String url : new String[] { "http://127.0.0.1:" + closedPort + "/episode1.mp3", url(server, "episode2.mp3") }) {
				// download returns true in both cases: the request is accepted, and the failure
				// shows up only later as ERROR.
				assertTrue(cache().download(url, false, false));
				settleUntil(() -> cache().getStatus(url) == CacheStatus.ERROR);
				assertEquals(CacheStatus.ERROR, cache().getStatus(url));
				assertFalse(cache().isCached(url));
				// Neither failure may leave a partial file behind.
				assertFalse(new File(AudioCacheMap.cacheFilePath(url)).exists());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedDownloadTellsItsMessageOnTheListAndTheEpisodeScreen() throws Exception {
		AppStart.startStubHost();
		File served = new File("stubs/host/episode3.mp3");
		File aside = new File("target/episode3.mp3");
		// With the file moved aside, the stub host answers 404 for the third episode. The finally
		// block moves it back so other tests find it.
		assertTrue(served.renameTo(aside));
		try {
			ActivityController<Podcast7383> list = AppStart.launch();
			ListScreenTest.chooseRowMenuItem(list.get(), 2, R.string.audio_context_menu_download);
			String url = "http://localhost:8383/episode3.mp3";
			settleUntil(() -> cache().getStatus(url) == CacheStatus.ERROR);
			assertEquals("HTTP 404: " + url, ShadowToast.getTextOfLatestToast());

			Podcast7383_Episode episode = openEpisode(list.get(), 2).get();
			shadowOf(episode).clickMenuItem(R.id.download);
			TextView status = (TextView) episode.findViewById(R.id.status_text);
			// The episode screen wraps the same message in R.string.error_message.
			String shown = episode.getString(R.string.error_message, "HTTP 404: " + url);
			// The status text changes asynchronously, so the test waits for the exact string.
			settleUntil(() -> shown.equals(status.getText().toString()));
			assertEquals(shown, status.getText().toString());
		} finally {
			aside.renameTo(served);
		}
	}

	@Test
	public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The body is 256 KiB of zeros, of which 32 KiB are sent before the server stalls on
		// release.
		HttpServer server = serve("audio/mpeg", new byte[256 * 1024], 32 * 1024, release);
		try {
			String url = url(server, "long.mp3");
			File file = new File(AudioCacheMap.cacheFilePath(url));
			cache().download(url, false, false);
			// Waits until bytes reach the file, so the cancel hits a running download rather than
			// a queued one.
			settleUntil(() -> cache().getStatus(url) == CacheStatus.DOWNLOADING && file.length() > 0);
			cache().cancelDownload(url);
			AppStart.settle();
			// The latch opens only after the cancel, so the cancel arrives while the body is still
			// stalled at 32 KiB.
			release.countDown();
			settleUntil(() -> !file.exists());
			AppStart.settle();
			// A user cancel must end as CANCELLED, not ERROR.
			assertEquals(CacheStatus.CANCELLED, cache().getStatus(url));
			assertFalse(file.exists());
			assertFalse(cache().isCached(url));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void missingCacheFileLoadsAsEmptyCache() throws Exception {
		String url = "http://localhost:8383/episode1.mp3";
		// The URL is flagged in memory first, so the test can see that the load below replaces the
		// in-memory entries.
		cache().setItemFlag(url, true);
		// The test expects no file of this name to exist, so the load should yield an empty cache
		// that drops the flagged URL.
		cache().requestCache(Podcast7383_Episode.CACHE_FILENAME);
		settleUntil(() -> !cache().contains(url));
		assertFalse(cache().contains(url));
		assertEquals(Podcast7383_Episode.CACHE_FILENAME, cache().cacheFileName);
		boolean loaded = false;
		// The load must also be announced: a LOADED broadcast whose extra names the requested
		// file.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			loaded |= "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.LOADED".equals(sent.getAction())
					&& Podcast7383_Episode.CACHE_FILENAME.equals(sent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		}
		assertTrue(loaded);
	}
}
