/*
 * Opens the URL in a MediaMetadataRetriever on the background thread and hands the tags to the
 * callback on the UI thread. Any RuntimeException from opening or reading the source becomes a
 * null result.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class RemoteMetadataTask extends InfoLoadTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map is empty, so the request is sent with no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on both the success path and the failure path.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoLoaded(info);
	}
}
