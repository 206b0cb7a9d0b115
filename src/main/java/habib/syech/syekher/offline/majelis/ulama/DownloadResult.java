package habib.syech.syekher.offline.majelis.ulama;

/**
 * A live stream's statistics, read from its SHOUTcast 7.html page. empty() stands for "no
 * statistics" and is compared by identity.
 */
final class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult("");

	private final String songTitle;

	/** 0 when the stream is offline. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	DownloadResult(String songTitle) {
		this.songTitle = songTitle;
	}

	static DownloadResult empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
