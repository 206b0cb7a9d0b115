/*
 * Keeps one CacheItem per URI key and converts the whole map to and from a Parcel, which the saver
 * and loader services write to and read from a file. Lookups on unknown keys return
 * CacheItem.empty() without adding an entry. setStatus and setPath create entries, while
 * setItemPriority and setDownloaded only change entries that already exist. The listener hears
 * only about status values that really change.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries by URI. An entry is made by its first setStatus or setPath; the
 * files live in the app's own folder on external storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Stands for "no map": the service starts with a new one instead. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by URI; iteration order is not fixed, so the parcel order of entries can vary between
	 * writes.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheStore.CacheListener listener;

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown key yields CacheItem.empty() instead of null and adds nothing to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/habib.syech.syekher.offline.majelis.ulama/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemPriority(String key, int priority) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.priority = priority;
		}
	}

	@Override
	public void setItemStatus(String key, int priority, CacheItem.Status status) {
		// Status is set first because it creates the entry; setItemPriority alone would skip a key
		// not yet in the map.
		setStatus(key, status);
		setItemPriority(key, priority);
	}

	@Override
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = entry(key);
		// Setting the same status again leaves the listener unnotified.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public void setPath(String key, String path) {
		entry(key).path = path;
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		// An unknown key is ignored rather than added.
		CacheItem item = items.get(key);
		if (item != null) {
			item.downloaded = downloaded;
		}
	}

	@Override
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getPath(String key) {
		return getItem(key).path;
	}

	@Override
	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	/** The file of a URI is named by the URI's hash, inside the cache folder. */
	@Override
	public String createPath(String key) {
		// The file name is the key's hash in hex, so for key "a" the hash 97 gives the name 61
		// inside the cache folder.
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode())).getPath();
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each entry is written as key, path, downloaded flag as 1 or 0, status name, and
		// priority; createFromParcel reads them back in exactly this order, so the two must change
		// together.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.priority);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The leading count drives the loop, and entry() adds each key, so a key that appears
			// twice keeps its last values.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				// A status name that CacheItem.Status does not have makes valueOf throw
				// IllegalArgumentException.
				item.status = CacheItem.Status.valueOf(in.readString());
				item.priority = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
