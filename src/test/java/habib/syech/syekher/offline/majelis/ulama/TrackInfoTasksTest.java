/*
 * Exercises three metadata tasks: MetadataLoadTask, which reads a stream server's stats page, and
 * AssetMetadataTask and RemoteMetadataTask, which read tags through the media retriever. A local
 * HTTP server answers with the status code and body that stats sets before each run. Both
 * listeners append what they receive to calls in arrival order. run clears that list, waits for
 * the background work, idles the main looper so the result callback fires, and returns the last
 * entry, so a status report is read from index 0 and the final result comes from the return value.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread writes them.
	 */
	private volatile int code;
	private volatile String page;
	private String streamUrl;
	private final List<Object> calls = new ArrayList<Object>();

	private final Downloader.DownloadListener2 statsListener = new Downloader.DownloadListener2() {
		public void onDownloaded(DownloadResult result) {
			calls.add(result);
		}

		public void onStatus(String url, int status) {
			calls.add(url + " " + status);
		}
	};

	private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
		public void onTrackInfoLoaded(TrackInfo info) {
			calls.add(info);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, so the task's stats request is answered only at /7.html on the
		// stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Port 0 above lets the system pick a free port, which is read back here to build the
		// stream address.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the task to its end, callbacks included, and returns what it reported. */
	@SafeVarargs
	private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		calls.clear();
		// get waits only for the background part; onPostExecute is posted to the main looper and
		// runs on the idle that follows.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
		// If no callback ran, the list is empty and this throws.
		return calls.get(calls.size() - 1);
	}

	private DownloadResult stats(int status, String body) throws Exception {
		code = status;
		page = body;
		return (DownloadResult) run(new MetadataLoadTask(statsListener), streamUrl);
	}

	@Test
	public void readsTheStreamStatsPage() throws Exception {
		// The fields read as current listeners 12, status 1, peak 40, max 500, unique 30 and
		// bitrate 128; everything after the sixth comma is the title, commas included.
		DownloadResult online = stats(200, "<html><body>12,1,40,500,30,128,Artist - Song, Part 2</body></html>");
		assertEquals(1, calls.size());
		assertEquals("Artist - Song, Part 2", online.getSongTitle());
		assertEquals(1, online.status);
		assertEquals(12, online.currentListeners);
		assertEquals(30, online.uniqueListeners);
		assertEquals(40, online.peakListeners);
		assertEquals(500, online.maxListeners);
		assertEquals(128, online.bitrate);

		// Upper-case tags parse the same way; status 0 with nothing after the sixth comma gives an
		// empty title, not null.
		DownloadResult offline = stats(200, "<HTML><BODY>0,0,3,100,0,64,</BODY></HTML>");
		assertEquals(0, offline.status);
		assertEquals("", offline.getSongTitle());
	}

	@Test
	public void aFailedStatsPageReportsTheStreamThenEmpty() throws Exception {
		// assertSame shows that a failure returns the shared empty result, and the stream URL is
		// reported first, with -1 for an error reply.
		assertSame(DownloadResult.empty(), stats(404, "Not found"));
		assertEquals(streamUrl + " -1", calls.get(0));

		// A 200 reply without the comma-separated fields is reported as -3.
		assertSame(DownloadResult.empty(), stats(200, "<html><body>ICY 200 OK</body></html>"));
		assertEquals(streamUrl + " -3", calls.get(0));
	}

	@Test
	public void assetTagsAreReadOrNull() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor tagged = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo info = (TrackInfo) run(new AssetMetadataTask(tagsCallback), tagged);
		assertEquals("Dawn", info.title);
		assertEquals("Choir", info.artist);
		assertEquals("Hymns", info.album);
		assertEquals("1999", info.year);

		// A second open gives a different descriptor with no metadata registered for it, so the
		// task reports null.
		AssetFileDescriptor untagged = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		assertNull(run(new AssetMetadataTask(tagsCallback), untagged));
		// The null result still reaches the callback, as the only entry.
		assertEquals(1, calls.size());
	}

	@Test
	public void remoteTagsAreReadOrNull() throws Exception {
		String url = "http://127.0.0.1/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		TrackInfo info = (TrackInfo) run(new RemoteMetadataTask(tagsCallback), url);
		assertEquals("Choir", info.artist);
		// A tag that was never registered comes back as a null field, not an empty string.
		assertNull(info.title);

		String bad = "http://127.0.0.1/missing.mp3";
		// The registered exception makes setting the data source fail, and the task turns that
		// into a null report.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
		assertNull(run(new RemoteMetadataTask(tagsCallback), bad));
		assertEquals(1, calls.size());
	}
}
