/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves a clip, an HTML
 * page and a clip whose second half waits on a latch. The service is created with a controller and
 * reached through its binder, and commands reach it as start intents. Helper services that the
 * cache starts only run when runStarted hands their intent to a freshly built IntentService, so a
 * command that starts work must be followed by runStarted. Results are read from the cache's
 * status and paths and from the broadcasts sent by the shadow application, in order.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Each reply writes CLIP twice, so a complete download is the 16-byte text repeated, 32 bytes
	 * in all.
	 */
	private static final byte[] CLIP = "ID3 a short clip".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test instance for every test, so each test gets an unreleased latch.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		// An HTML reply, and a path with no context, which the server answers with 404, are the
		// two inputs the error test expects to fail.
		server.createContext("/page", exchange -> reply(exchange, "text/html", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.start();
		cache = startAndBind();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Sends the clip; a slow reply holds back its second half until the test releases it. */
	private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A response length of 0 selects chunked transfer, so the body can go out in two writes
		// with a pause between.
		exchange.sendResponseHeaders(200, 0);
		OutputStream body = exchange.getResponseBody();
		body.write(CLIP);
		// The flush sends the first half before the wait, so the client is mid-download while the
		// slow reply is held.
		body.flush();
		try {
			if (slow) {
				// The wait gives up after 10 seconds, and the second half is written either way.
				release.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		body.write(CLIP);
		body.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService startAndBind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The service instance comes from the binder's serviceReference, so the tests call its
		// methods directly.
		return (AudioCacheService) ((AudioBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
	}

	private void command(String action, String key, String value) {
		controller.withIntent(new Intent(action).putExtra(key, value)).startCommand(0, 1);
		// Idling lets main-thread work posted by the command, such as broadcasts, run before the
		// test checks.
		idle();
	}

	/** Runs the helper service that the cache service started, as the system would. */
	@SuppressWarnings("unchecked")
	private Intent runStarted() throws ClassNotFoundException {
		Intent intent = shadowOf(app).getNextStartedService();
		// The class is loaded by the name in the started intent; if no service was started,
		// getNextStartedService returns null and this line throws.
		Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
		// handleIntent runs the work synchronously on the test thread.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
		idle();
		return intent;
	}

	private void download(String uri) throws ClassNotFoundException {
		command(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_KEY, uri);
		runStarted();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is polled every 10 ms for up to 10 seconds, idling the main looper each
		// round so posted status changes and broadcasts land.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(10);
			idle();
		}
	}

	private List<String> sent() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private Intent lastSent() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// This throws when nothing has been broadcast yet.
		return intents.get(intents.size() - 1);
	}

	@Test
	public void downloadStoresTheFileAndAnnouncesIt() throws Exception {
		String clip = url("/clip.mp3");
		download(clip);
		assertTrue(cache.isCached(clip));
		byte[] both = (new String(CLIP) + new String(CLIP)).getBytes();
		assertArrayEquals(both, Files.readAllBytes(new File(cache.getPath(clip)).toPath()));
		List<String> sent = sent();
		int downloading = sent.indexOf(AudioCacheService.DOWNLOADING_BROADCAST_ACTION);
		// A missing DOWNLOADED broadcast gives an index of -1, so the check also fails unless it
		// was sent after DOWNLOADING.
		assertTrue(downloading >= 0 && downloading < sent.indexOf(AudioCacheService.DOWNLOADED_BROADCAST_ACTION));
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception {
		String clip = url("/clip.mp3");
		download(clip);
		command(AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_KEY, clip);
		// A cached URI is answered at once by broadcast, and no downloader is started.
		assertEquals(AudioCacheService.ALREADY_IN_CACHE_BROADCAST_ACTION, lastSent().getAction());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void failingOrHtmlUrlEndsInError() throws Exception {
		for (String uri : new String[] { url("/missing.mp3"), url("/page") }) {
			download(uri);
			assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
			Intent error = lastSent();
			assertEquals(AudioCacheService.ERROR_BROADCAST_ACTION, error.getAction());
			assertEquals(uri, error.getStringExtra(AudioCacheService.FILE_KEY));
			assertEquals(app.getString(R.string.unable_to_download_file, uri), error.getStringExtra(AudioCacheService.ERROR_KEY));
			// A failed download leaves no file at the path the cache reports.
			assertFalse(new File(cache.getPath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		final String slow = url("/slow.mp3");
		assertTrue(cache.download(slow, false, false));
		// The download runs on the downloader's own worker thread, as on a device, so the
		// cancel comes in while it runs.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// Calling onStartCommand rather than handleIntent queues the work on the IntentService's
		// own worker thread, so the test thread is free to cancel while the slow body is held.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		await(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
		cache.cancelDownload(slow);
		// The intent started by the cancel goes to the same downloader with start id 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the second half lets the blocked read return, so the running download can see
		// the cancel and stop.
		release.countDown();
		await(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
		assertFalse(new File(cache.getPath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		final String clip = url("/clip.mp3");
		download(clip);
		File file = new File(cache.getPath(clip));
		command(AudioCacheService.DELETE_ACTION, AudioCacheService.FROM_URI_KEY, clip);
		// Deletion ends asynchronously, so the test waits for the DELETED broadcast before it
		// checks the file.
		await(() -> sent().contains(AudioCacheService.DELETED_BROADCAST_ACTION));
		assertFalse(file.exists());
		assertFalse(cache.isCached(clip));
	}

	@Test
	public void savedCacheLoadsInAServiceStartedAnew() throws Exception {
		String clip = url("/clip.mp3");
		download(clip);
		String path = cache.getPath(clip);
		command(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_KEY, "test.dat");
		runStarted();
		assertEquals(AudioCacheService.SAVED_BROADCAST_ACTION, lastSent().getAction());
		// The first service is destroyed, and the new one must get the entry back from the saved
		// file with the same path.
		controller.destroy();
		cache = startAndBind();
		command(AudioCacheService.LOAD_CACHE_ACTION, AudioCacheService.FILENAME_KEY, "test.dat");
		runStarted();
		assertEquals(AudioCacheService.LOADED_BROADCAST_ACTION, lastSent().getAction());
		assertTrue(cache.isCached(clip));
		assertEquals(path, cache.getPath(clip));
	}

	@Test
	public void loadAfterSaveSavesTheLoadedCacheFirst() throws Exception {
		command(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_KEY, "a.dat");
		runStarted();
		command(AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.FILENAME_KEY, "b.dat");
		runStarted();
		// Loading "a.dat" leaves it as the loaded file, so the next loadAfterSave first saves the
		// current map under "a.dat".
		cache.loadAfterSave("a.dat");
		runStarted();
		cache.setStatus("clip", CacheItem.Status.QUEUED);
		cache.loadAfterSave("b.dat");
		Intent save = runStarted();
		assertEquals("a.dat", save.getStringExtra(AudioCacheService.FILENAME_KEY));
		// That save carries the map with the entry just marked QUEUED, and the loader for "b.dat"
		// then starts in second place.
		assertTrue(((AudioCacheMap) save.getParcelableExtra(AudioCacheService.AUDIO_CACHE_OBJECT_KEY)).contains("clip"));
		Intent load = runStarted();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("b.dat", load.getStringExtra(AudioCacheService.FILENAME_KEY));
		// After loading "b.dat", which was saved while empty, the entry is gone.
		assertFalse(cache.contains("clip"));
	}

	@Test
	public void downloadWithoutNetworkAnswersFalse() {
		// Without an active network, download returns false and starts no helper service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(url("/clip.mp3"), false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
