package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time. It broadcasts DOWNLOADING once the
 * reply is accepted, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL_ACTION = "habib.syech.syekher.offline.majelis.ulama.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.";

	/** The URI whose download is to stop; set on the main thread, read by the download. */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once: in the queue it would wait until the download has ended.
		if (CANCEL_ACTION.equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra(AudioCacheService.FROM_URI_KEY);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(AudioCacheService.FROM_URI_KEY);
		if (CANCEL_ACTION.equals(intent.getAction())) {
			// The download it was meant for has ended by now.
			cancelledUri = null;
			return;
		}
		String to = intent.getStringExtra(AudioCacheService.TO_PATH_KEY);
		String result;
		try {
			result = download(from, to,
					intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("habib.syech.syekher.offline.majelis.ulama.extra.UNACCEPTABLE_MIME_TYPES"));
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.putExtra(AudioCacheService.FROM_URI_KEY, from);
		if (result.equals("DOWNLOADED")) {
			broadcast.putExtra(AudioCacheService.TO_PATH_KEY, to);
			broadcast.putExtra(AudioCacheService.AUTOPLAY_KEY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY_KEY, false));
		} else {
			new File(to).delete();
			if (result.equals("ERROR")) {
				broadcast.putExtra(AudioCacheService.ERROR_KEY, getString(R.string.unable_to_download_file, from));
			}
		}
		sendBroadcast(broadcast);
	}

	/** Returns the broadcast that ends the download: DOWNLOADED, CANCELLED or ERROR. */
	private String download(String from, String to, String accept, ArrayList<String> unacceptable) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			if ((code != HttpURLConnection.HTTP_OK)
					|| ((type != null) && unacceptable.contains(type.split(";")[0].trim()))) {
				return "ERROR";
			}
			Intent broadcast = new Intent(BROADCAST + "DOWNLOADING");
			broadcast.putExtra(AudioCacheService.FROM_URI_KEY, from);
			broadcast.putExtra(AudioCacheService.TO_PATH_KEY, to);
			sendBroadcast(broadcast);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (from.equals(cancelledUri)) {
						return "CANCELLED";
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			return "DOWNLOADED";
		} finally {
			connection.disconnect();
		}
	}
}
