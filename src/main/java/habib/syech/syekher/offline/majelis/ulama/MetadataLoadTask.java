/*
 * Fetches the statistics page off the UI thread and parses it into a DownloadResult. On failure it
 * returns null and keeps the failing url and a code in fields. onPostExecute then reports that
 * code through onStatus before handing over DownloadResult.empty(). So the listener's onDownloaded
 * is called on every run, with empty() standing for failure.
 */
package habib.syech.syekher.offline.majelis.ulama;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from the SHOUTcast 7.html page of its host. The page body
 * is one comma list: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title (which may itself hold commas).
 */
class MetadataLoadTask extends InfoLoadTask<String, DownloadResult> {
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Downloader.DownloadListener2 listener;
	private String url;
	private int code;

	MetadataLoadTask(Downloader.DownloadListener2 listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// The server sends the page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla");
			try {
				// Any status but 200 is reported as -1.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					code = -1;
					return null;
				}
				Matcher body = BODY.matcher(read(connection.getInputStream()));
				// The limit of seven keeps any commas inside the song title. "3,1,10,100,7,128,A,
				// B" gives seven values, the last being "A, B". With no body the array is empty.
				String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
				// A page with fewer than seven fields is reported as -3.
				if (values.length < 7) {
					code = -3;
					return null;
				}
				DownloadResult result = new DownloadResult(values[6]);
				result.currentListeners = Integer.parseInt(values[0].trim());
				result.status = Integer.parseInt(values[1].trim());
				result.peakListeners = Integer.parseInt(values[2].trim());
				result.maxListeners = Integer.parseInt(values[3].trim());
				result.uniqueListeners = Integer.parseInt(values[4].trim());
				result.bitrate = Integer.parseInt(values[5].trim());
				return result;
			} finally {
				// Runs on every return inside the try, the failures included.
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			// A bad URL, a read failure or a field that is not a number all give -3.
			code = -3;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		for (int n; (n = reader.read(buffer)) != -1; ) {
			text.append(buffer, 0, n);
		}
		reader.close();
		return text.toString();
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		// A null result marks a failure.
		if (result == null) {
			listener.onStatus(url, code);
			result = DownloadResult.empty();
		}
		listener.onDownloaded(result);
	}
}
