package habib.syech.syekher.offline.majelis.ulama;

/**
 * Holds the listener of a live stream's statistics download.
 */
final class Downloader {

	interface DownloadListener2 {
		/** The statistics, or DownloadResult.empty() when there are none. */
		void onDownloaded(DownloadResult result);

		/** The stream url whose statistics page failed: -1 for an HTTP error, -3 for a page that could not be read. */
		void onStatus(String url, int code);
	}
}
