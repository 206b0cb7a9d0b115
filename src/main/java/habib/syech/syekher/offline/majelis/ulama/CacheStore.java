package habib.syech.syekher.offline.majelis.ulama;

/**
 * The download cache: an entry per URI, holding the path of its file, whether the file is
 * downloaded, and its status.
 */
public interface CacheStore {

	interface CacheListener {
		void onStatusChanged(String file, CacheItem.Status status);
	}

	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setItemPriority(String key, int priority);

	void setItemStatus(String key, int priority, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void setPath(String key, String path);

	void setDownloaded(String key, boolean downloaded);

	boolean contains(String key);

	boolean isCached(String key);

	CacheItem.Status getStatus(String key);

	String getPath(String key);

	String getFileName(String key);

	String createPath(String key);
}
