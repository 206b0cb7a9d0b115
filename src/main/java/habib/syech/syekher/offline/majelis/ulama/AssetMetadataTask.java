/*
 * Reads the tags of one track from an asset file descriptor and hands the resulting TrackInfo, or
 * null if the retriever cannot read the source, to the callback given at construction.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length select the track's bytes
			// within the asset file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, including after
			// the early returns.
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoLoaded(info);
	}
}
