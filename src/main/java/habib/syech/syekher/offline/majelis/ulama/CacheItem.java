package habib.syech.syekher.offline.majelis.ulama;

/**
 * One entry of the download cache: where its file goes, whether the file is there, and its status.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean downloaded;
	public Status status = Status.NONE;
	String path = "";
	int priority;

	/** An entry for a URI that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
