package habib.syech.syekher.offline.majelis.ulama;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info load the screens keep so they can cancel it.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

	/** The title, artist, album and year of the retriever's source; null when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (info.title == null && info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing more to free.
		}
	}
}
