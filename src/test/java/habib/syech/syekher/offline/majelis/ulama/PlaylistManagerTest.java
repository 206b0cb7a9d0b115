/*
 * Robolectric tests of the Audio..._PlaylistManager services and of the Playlist expander and
 * loader they use. run() starts a manager with LOAD, EXPAND or CANCEL intents, drains its worker
 * looper, destroys it, and returns the broadcasts it sent; actions() reduces those broadcasts to
 * the last part of each action. Each manager keeps its current playlist behind static
 * setCurrentPlaylist and getCurrentPlaylist methods and saves it as "<name>_playlist.json" in the
 * files dir, so tests set a template before EXPAND and read the result afterwards. Two tests serve
 * M3U lists from a local HttpServer on a free port, and one of those lists stalls so cancel() can
 * be tested.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "habib.syech.syekher.offline.majelis.ulama.";
	/**
	 * The prefix of every extra key the managers read and the status extra they broadcast.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * The list id used throughout; after expansion it also becomes the playlist's folder.
	 */
	private static final String ID = "Audio304467/playlist_786943_547916_304467";
	/**
	 * 86,400,000 ms; the product fits in an int before it is widened to long.
	 */
	private static final long DAY = 1000 * 60 * 60 * 24;
	/**
	 * The seven managers that eachManagerLoadsItsSavedListWithinADayOnly walks through.
	 */
	private static final List<Class<? extends Service>> MANAGERS = Arrays.<Class<? extends Service>>asList(
			Audio304467_PlaylistManager.class, Audio304468_PlaylistManager.class, Audio304471_PlaylistManager.class,
			Audio304472_PlaylistManager.class, Audio304473_PlaylistManager.class, Audio314586_PlaylistManager.class,
			Audio314595_PlaylistManager.class);

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartExpandsTheListEntryAndSavesTheList() {
		// No file has been saved yet, so LOAD must end with PLAYLIST_NOT_LOADED and the status
		// NOT_FOUND.
		List<Intent> sent = run(Audio304467_PlaylistManager.class, load(Audio304467_PlaylistManager.class));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(sent));
		assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		// EXPAND works on the current playlist, so the template has to be set first.
		Audio304467_PlaylistManager.setCurrentPlaylist(template(ID));
		sent = run(Audio304467_PlaylistManager.class, expand(Audio304467_PlaylistManager.class));
		// SAVE_AFTER_EXPANDING, set by expand(), is what adds the PLAYLIST_SAVED broadcast and the
		// file checked below.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(sent));
		Playlist list = Audio304467_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, list.folder);
		assertEquals(Arrays.asList("track1.wav First lesson asset", "track2.wav Second lesson asset",
				"track3.wav Third lesson asset", "track4.wav Fourth lesson asset"), tracks(list));
		assertTrue(new File(app.getFilesDir(), "Audio304467_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio304467_PlaylistManager.getStatus(app));
	}

	@Test
	public void eachManagerLoadsItsSavedListWithinADayOnly() throws Exception {
		for (Class<? extends Service> manager : MANAGERS) {
			// Reflection is used because each manager class has its own static methods and the
			// classes share no type that declares them.
			ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, template(ID)));
			assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
					actions(run(manager, expand(manager))));
			Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");

			// Clearing the current list makes what LOAD yields come only from the saved file.
			ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(run(manager, load(manager))));
			Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
			assertEquals(tracks(expanded), tracks(loaded));
			assertEquals(ID, loaded.id);

			File file = new File(app.getFilesDir(), name(manager) + "_playlist.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			// Backdating the timestamp by one day plus one minute puts it past the DAY passed as
			// MAX_AGE_MILLISECS, so the load is refused as STALE.
			json.put("timestamp", System.currentTimeMillis() - DAY - 60000);
			Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
			List<Intent> sent = run(manager, load(manager));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(sent));
			assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

			// A file that holds no list ends the load too, as an error
			Files.write(file.toPath(), "not a list".getBytes("UTF-8"));
			sent = run(manager, load(manager));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(sent));
			assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aMissingListEndsInTheExpansionError() {
		// No list exists under this id, so expansion fails.
		Playlist template = template("Audio304467/missing");
		Audio304467_PlaylistManager.setCurrentPlaylist(template);
		List<Intent> sent = run(Audio304467_PlaylistManager.class, expand(Audio304467_PlaylistManager.class));
		assertEquals(Arrays.asList("ERROR"), actions(sent));
		assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		// On failure the manager keeps the very same template object and saves no file.
		assertSame(template, Audio304467_PlaylistManager.getCurrentPlaylist());
		assertFalse(new File(app.getFilesDir(), "Audio304467_playlist.json").exists());
	}

	@Test
	public void cancelStopsTheExpansion() throws Exception {
		Playlist template = template(ID);
		Audio304467_PlaylistManager.setCurrentPlaylist(template);
		// CANCEL is queued before EXPAND, with start ids 1 and 2, and the expansion that follows
		// must report CANCELLED_EXPANDING rather than expand.
		List<Intent> sent = run(Audio304467_PlaylistManager.class,
				new Intent(P + "Audio304467.PlaylistManager.action.CANCEL", null, app, Audio304467_PlaylistManager.class),
				expand(Audio304467_PlaylistManager.class));
		assertEquals("ERROR", actions(sent).get(0));
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertFalse(actions(sent).contains("PLAYLIST_EXPANDED"));
		assertSame(template, Audio304467_PlaylistManager.getCurrentPlaylist());

		// A list read from its URL blocks until cancel() comes from another thread.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch released = new CountDownLatch(1);
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes the response chunked with no end until close, so after the
			// header line the expander's read blocks.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write("#EXTM3U\n".getBytes("UTF-8"));
			body.flush();
			// Tells the test that the expander is now reading, so cancel() lands while the read is
			// in progress.
			requested.countDown();
			try {
				released.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		try {
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Slow");
			// addTracks blocks on the read, so it runs on its own thread while this thread cancels
			// it.
			Thread worker = new Thread(() -> expander.addTracks(
					new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"},
					new String[] {"Slow"}, new String[] {""}, new String[] {"playlist"}));
			worker.start();
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			assertTrue(expander.isRunning());
			expander.cancel();
			// cancel() must unblock the read within five seconds, and a cancelled expander builds
			// null.
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertTrue(expander.isCancelled());
			assertNull(expander.build());
		} finally {
			// Releasing the handler before stopping the server keeps the handler from waiting out
			// its ten seconds.
			released.countDown();
			server.stop(0);
		}
	}

	@Test
	public void theLoaderKeepsEveryFieldAndTrack() throws Exception {
		// A stream item with album, artist and year set, so the round trip is checked for these
		// fields as well.
		AudioItem streamed = new AudioItem("http://127.0.0.1:1/live", "Live", "On air", AudioItem.TrackType.stream);
		streamed.album = "Album";
		streamed.artist = "Artist";
		streamed.year = "2020";
		Playlist list = new Playlist(new ArrayList<AudioItem>(Arrays.asList(
				new AudioItem("track1.wav", "One", "First", AudioItem.TrackType.asset), streamed)));
		// Each public String field of Playlist is set to its own name, so the round trip checks
		// every such field without listing them, including fields added later.
		for (Field field : Playlist.class.getFields()) {
			if (field.getType() == String.class) field.set(list, field.getName());
		}
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		new Playlist.PlaylistLoader(list).write(app, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(app, "list.json");
		// write() stamps the current time, and read() must give it back to within a minute.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist loaded = loader.toPlaylist(app);
		for (Field field : Playlist.class.getFields()) {
			if (field.getType() == String.class) assertEquals(field.getName(), field.get(loaded));
		}
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// source is never set in this test, yet it must load as AUTOMATIC.
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(tracks(list), tracks(loaded));
		AudioItem item = loaded.getItem(1);
		assertEquals("On air Album Artist 2020", item.description + " " + item.album + " " + item.artist + " " + item.year);

		try {
			// A missing file throws FileNotFoundException; a file that holds no list does not
			// throw but leaves hasFailed() true.
			new Playlist.PlaylistLoader().read(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a list".getBytes("UTF-8"));
		loader = new Playlist.PlaylistLoader();
		loader.read(app, "bad.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void listsGiveTheirTracksFromTheAssetsOrAUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The first entry has an #EXTINF line with a duration of 61 and a title, the second
			// has none, and the third is an absolute url.
			byte[] body = "#EXTM3U\n#EXTINF:61,Talk one\none.mp3\n\ntwo.mp3\n#EXTINF:-1,Elsewhere\nhttp://127.0.0.1:1/three.mp3\n"
					.getBytes("UTF-8");
			boolean found = exchange.getRequestURI().getPath().equals("/lists/more.m3u");
			// Only /lists/more.m3u is found; any other path gets a 404 with length -1, that is, no
			// body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
			expander.id = ID;
			// The three entries are an asset track, a list at a url, and a list among the assets.
			Playlist list = expander.addTracks(new String[] {"track1.wav", base + "/lists/more.m3u", "more.m3u"},
					new String[] {"One", "Remote", "Local"}, new String[] {"", "Remote list", "Local list"},
					new String[] {"asset", "playlist", "playlist"}).build();
			// Relative entries of the remote list resolve against its folder, and an entry without
			// a title takes its file name: "two.mp3" becomes base + "/lists/two.mp3", titled
			// "two.mp3". The asset list adds tracks 3 and 4.
			assertEquals(Arrays.asList("track1.wav One asset", base + "/lists/one.mp3 Talk one url",
					base + "/lists/two.mp3 two.mp3 url", "http://127.0.0.1:1/three.mp3 Elsewhere url",
					"track3.wav Third lesson asset", "track4.wav Fourth lesson asset"), tracks(list));
			// The remote list's description is passed on to each track the list gives.
			assertEquals("Remote list", list.getItem(1).description);

			// A list url that answers 404 makes build() return null.
			assertNull(new Playlist.PlaylistExpander(ID, null).addTracks(new String[] {base + "/none.m3u"},
					new String[] {"None"}, new String[] {""}, new String[] {"playlist"}).build());
		} finally {
			server.stop(0);
		}
	}

	/** The empty playlist a screen hands its manager before EXPAND. */
	private Playlist template(String id) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = id;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Every manager gets Audio304467's activity class in its template.
		builder.activityClassName = P + "Audio304467";
		return builder.build();
	}

	private static String name(Class<?> manager) {
		// For example, "Audio304468_PlaylistManager" gives "Audio304468", which is used in action
		// names and file names.
		return manager.getSimpleName().replace("_PlaylistManager", "");
	}

	private Intent load(Class<?> manager) {
		Intent intent = new Intent(P + name(manager) + ".PlaylistManager.action.LOAD", null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", name(manager) + "_playlist.json");
		// Saved lists older than one day are refused.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
		return intent;
	}

	private Intent expand(Class<?> manager) {
		Intent intent = new Intent(P + name(manager) + ".PlaylistManager.action.EXPAND", null, app, manager);
		// Every manager is given the Audio304467 arrays, so each one expands the same four tracks.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio304467_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio304467_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio304467_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio304467_track_types);
		intent.putExtra(EXTRA + "FILENAME", name(manager) + "_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/**
	 * Starts the manager with the intents, as startService does, lets its worker thread finish
	 * and stops it; returns the broadcasts it sent.
	 */
	private List<Intent> run(Class<? extends Service> manager, Intent... intents) {
		// Counting the earlier broadcasts first lets run() return only the ones this run sends.
		int before = shadowOf(app).getBroadcastIntents().size();
		ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids 1, 2, and so on, as the system gives them; the commands queue on the
			// service's worker looper in this order.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// The service's worker looper is read by its field name, and idling it runs the queued
		// commands on the test thread.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).idle();
		// The service is destroyed only after idling, so every queued command has run by then.
		controller.destroy();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return new ArrayList<Intent>(sent.subList(before, sent.size()));
	}

	private static List<String> actions(List<Intent> sent) {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : sent) {
			// Keeps the text after the last dot: "a.b.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	private static List<String> tracks(Playlist list) {
		List<String> tracks = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			AudioItem item = list.getItem(i);
			// Each track becomes one "uri title source" string, so whole lists compare with one
			// assertEquals.
			tracks.add(item.uri + " " + item.title + " " + item.source);
		}
		return tracks;
	}
}
