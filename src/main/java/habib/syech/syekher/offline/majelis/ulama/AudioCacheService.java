/*
 * Keeps an in-memory map of audio items keyed by source URI and drives the background services
 * that load that map from a file, save it to a file, and download or delete item files. Requests
 * arrive as intents through onStartCommand or as direct calls through the binder. The work is
 * handed to AudioCacheLoader, AudioCacheSaver, FileDownloader or DeleteFileTask. Their result
 * broadcasts come back to three inner receivers registered in onCreate, which update the shared
 * cache field and bookkeeping fields and re-broadcast the outcome under this service's own
 * actions. Loading a different file first saves the current one, parking the new name in
 * pendingFileName until that save ends.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Handles results of a load started by loadCache. A result is acted on only when its filename
	 * equals loadingFileName, so a late result from a superseded load cannot replace the current
	 * cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				// On success the whole cache is swapped for the map carried in the broadcast, and
				// loadedFileName records it so onDestroy saves back to the same file.
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(loadingFileName))) {
					loadedFileName = filename;
					cache = (AudioCacheMap) intent
							.getParcelableExtra(AUDIO_CACHE_OBJECT_KEY);
					// The pending load has now happened, so it is cleared; otherwise a later save
					// result would load the same file again.
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The incoming map gets the same status listener that onCreate installs, so
					// item status changes keep producing STATUS_CHANGE broadcasts and reaching the
					// external listener.
					cache.setListener(new CacheStore.CacheListener() {
						@Override
						public void onStatusChanged(String file, CacheItem.Status status) {
							broadcastStatusChange(file, status);
							if (listener != null) {
								listener.onStatusChanged(file, status);
							}
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.LOADED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_KEY, filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					// The loading state is reset only after LOADED has been re-broadcast, whatever
					// the outcome of the load.
					isLoading = false;
					loadingFileName = "";
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				// On cancel or error the existing cache is kept; only the loading state is reset
				// and the outcome is relayed.
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastCancelled(filename);
					isLoading = false;
					loadingFileName = "";
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastError();
					isLoading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results of a save started by saveCache, matched against savingFileName. All three
	 * outcomes (saved, cancelled, error) end the save and then start any load parked by
	 * loadAfterSave, so a failed save still lets the next file load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(savingFileName))) {
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.SAVED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_KEY, filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					isSaving = false;
					savingFileName = "";
					// Example: with a.dat loaded, loadAfterSave("b.dat") parks b.dat and saves
					// a.dat. The SAVED result for a.dat arrives here and calls loadCache("b.dat").
					// pendingFileName is cleared even if loadCache declines because b.dat is
					// already loading.
					if ((pendingFileName != null)
							&& (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastCancelled(filename);
					isSaving = false;
					savingFileName = "";
					if ((pendingFileName != null)
							&& (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastError();
					isSaving = false;
					savingFileName = "";
					if ((pendingFileName != null)
							&& (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Relays FileDownloader progress for URIs that already have an entry in the cache. Broadcasts
	 * with a missing or empty source URI, or for unknown URIs, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				String from = intent.getStringExtra(FROM_URI_KEY);
				if ((from != null) && (from.length() > 0)
						&& (cache.contains(from))) {
					String to = intent.getStringExtra(TO_PATH_KEY);
					cache.setStatus(from, CacheItem.Status.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.DOWNLOADING_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FROM_URI_KEY, from);
					broadcast.putExtra(TO_PATH_KEY, to);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			}
			// This is a separate if rather than an else-if, but the action strings differ, so only
			// one branch runs for any intent.
			if ("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String from = intent.getStringExtra(FROM_URI_KEY);
				if ((from != null) && (from.length() > 0)
						&& (cache.contains(from))) {
					String to = intent.getStringExtra(TO_PATH_KEY);
					// The item is marked as stored on disk and moved to DOWNLOADED. Autoplay is
					// read from the downloader's broadcast, defaulting to false, and passed on.
					cache.setDownloaded(from, true);
					cache.setStatus(from, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(AUTOPLAY_KEY, false);
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.DOWNLOADED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FROM_URI_KEY, from);
					broadcast.putExtra(TO_PATH_KEY, to);
					broadcast.putExtra(AUTOPLAY_KEY, autoplay);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String from = intent.getStringExtra(FROM_URI_KEY);
				if ((from != null) && (from.length() > 0)
						&& (cache.contains(from))) {
					// A cancelled download changes only the item status; this receiver sends no
					// separate broadcast of its own.
					cache.setStatus(from, CacheItem.Status.CANCELLED);
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String from = intent.getStringExtra(FROM_URI_KEY);
				if ((from != null) && (from.length() > 0)
						&& (cache.contains(from))) {
					cache.setStatus(from, CacheItem.Status.ERROR);
					// With a message, the error broadcast carries the text and the source URI.
					// Otherwise the generic broadcastError is used, whose file extra is empty.
					String error = intent.getStringExtra(ERROR_KEY);
					if ((error != null) && (error.length() > 0)) {
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.ERROR_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(ERROR_KEY, error);
						broadcast.putExtra(FILE_KEY, from);
						AudioCacheService.this.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}

		}
	}

	/**
	 * Actions this service broadcasts. Every outgoing intent adds CATEGORY_DEFAULT, so listening
	 * filters must include that category.
	 */
	public static final String LOADED_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.LOADED";
	public static final String CANCELLED_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.CANCELLED";
	public static final String SAVED_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.SAVED";
	public static final String ERROR_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.ERROR";
	public static final String ALREADY_IN_CACHE_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String DOWNLOADING_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING";
	public static final String DOWNLOADED_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED";
	public static final String DELETED_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.DELETED";
	public static final String STATUS_CHANGE_BROADCAST_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions accepted by onStartCommand; START_ACTION and SET_ITEM_ACTION cause no work there.
	 */
	public static final String START_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.START";
	public static final String SAVE_CACHE_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.LOAD_CACHE";
	public static final String DOWNLOAD_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD";
	public static final String DELETE_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE";
	public static final String SET_ITEM_ACTION = "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.SET_ITEM";

	/**
	 * Extra keys used both in this service's own broadcasts and in intents exchanged with the
	 * loader, saver and downloader.
	 */
	public static final String TO_PATH_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.TO_PATH";
	public static final String FROM_URI_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI";
	public static final String OVERWRITE_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.OVERWRITE";
	public static final String AUTOPLAY_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY";
	public static final String FILENAME_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.FILENAME";
	public static final String ERROR_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE";
	public static final String AUDIO_CACHE_OBJECT_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.AUDIO_CACHE";
	public static final String STATUS_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.STATUS";
	public static final String FILE_KEY = "habib.syech.syekher.offline.majelis.ulama.extra.FILE";

	/**
	 * Used by onStartCommand when a save or load request carries no filename or an empty one.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "habib.syech.syekher.offline.majelis.ulama_cache.dat";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * This field only ever holds an AudioCacheMap or null. It is replaced on each successful load
	 * and set to null in onDestroy, which is why every CacheStore method below guards against
	 * null.
	 */
	private CacheStore cache = new AudioCacheMap();
	private CacheStore.CacheListener listener;
	private boolean isSaving;
	private boolean isLoading;
	/**
	 * The names of the file currently being loaded or saved, or empty when idle. They are used to
	 * match result broadcasts and to refuse a second request for the same file.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * The last successfully loaded file. It stays empty until the first load, in which case
	 * onDestroy's save is skipped because saveCache rejects empty names.
	 */
	private String loadedFileName = "";
	/**
	 * The file to load once the current save finishes; set by loadAfterSave.
	 */
	private String pendingFileName = "";

	private final Handler handler = new Handler();

	@Override
	public void onCreate() {
		// download and deleteItem query NetworkChecker, so it is initialised before anything else.
		NetworkChecker.init(this);
		// The field initializer already creates a map, so this only replaces a null or
		// AudioCacheMap.EMPTY.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		// Each item status change becomes a STATUS_CHANGE broadcast and is also forwarded to the
		// listener set through setListener, if one is set.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public void onStatusChanged(String file, CacheItem.Status status) {
				broadcastStatusChange(file, status);
				if (listener != null) {
					listener.onStatusChanged(file, status);
				}
			}
		});
		// Each receiver is registered once. onDestroy nulls these fields, so a later onCreate
		// registers fresh ones.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				isSaving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. Older versions have no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before the final save. Unregistering also resets the saving and
	 * loading state.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		// Saving state was reset above, so this save starts even if the same file was being saved.
		// Its result finds no receiver. The map is placed in the saver intent before the field is
		// cleared below.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service with a null intent after
	 * killing it. Unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals(START_ACTION)) {
			if (action.equals(SAVE_CACHE_ACTION)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename == null) || (filename.length() == 0)) {
					filename = DEFAULT_CACHE_FILENAME;
				}
				saveCache(filename);
			} else if (action.equals(LOAD_CACHE_ACTION)) {
				String filename = intent.getStringExtra(FILENAME_KEY);
				if ((filename == null) || (filename.length() == 0)) {
					filename = DEFAULT_CACHE_FILENAME;
				}
				loadCache(filename);
			} else if (!action.equals(SET_ITEM_ACTION)) {
				if (action.equals(DOWNLOAD_ACTION)) {
					String uri = intent.getStringExtra(FROM_URI_KEY);
					boolean overwrite = intent.getBooleanExtra(OVERWRITE_KEY,
							false);
					boolean autoplay = intent.getBooleanExtra(AUTOPLAY_KEY,
							false);
					download(uri, overwrite, autoplay);
				} else if (action.equals(DELETE_ACTION)) {
					String uri = intent.getStringExtra(FROM_URI_KEY);
					deleteItem(uri);
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new AudioBinder wrapping this service.
		return new AudioBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * These accessors delegate to the cache. After onDestroy, when the cache is null, they return
	 * defaults instead: an empty item, an empty string, false or NONE.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemPriority(String key, int priority) {
		if (cache != null) {
			cache.setItemPriority(key, priority);
		}
	}

	@Override
	public final void setItemStatus(String key, int priority, CacheItem.Status status) {
		if (cache != null) {
			cache.setItemStatus(key, priority, status);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null) {
			cache.setPath(key, path);
		}
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	@Override
	public final boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	/**
	 * Checks if the audio clip for that URL has been downloaded.
	 */
	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	/**
	 * Download status
	 */
	@Override
	public final CacheItem.Status getStatus(String key) {
		return cache != null
				? cache.getStatus(key)
				: CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final String createPath(String key) {
		return cache != null ? cache.createPath(key) : "";
	}

	/**
	 * The whole map travels to AudioCacheSaver as a parcelable extra. Nothing happens for an empty
	 * name, a null cache, or a name that is already being saved.
	 */
	private void saveCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null)
				&& (!filename.equals(savingFileName))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(AUDIO_CACHE_OBJECT_KEY, (AudioCacheMap) cache);
			intent.putExtra(FILENAME_KEY, filename);
			isSaving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	/**
	 * Only the file name is sent. The loaded map comes back in the LOADED broadcast. Starting a
	 * load of another file replaces loadingFileName, so the earlier load's result is then ignored.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null)
				&& (!filename.equals(loadingFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(FILENAME_KEY, filename);
			isLoading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * filename must not be null, since its length is read directly. If nothing has been loaded
	 * yet, the file is loaded at once. If a different file is loaded, it is saved first and this
	 * one is parked. If it is the loaded file, only the pending name is cleared.
	 */
	public final void loadAfterSave(String filename) {
		if (filename.length() > 0) {
			if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.CANCELLED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_KEY, filename);
		AudioCacheService.this.sendBroadcast(intent);
	}

	/**
	 * The file extra is empty and no message is attached, so receivers cannot tell which file or
	 * item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_KEY, "");
		AudioCacheService.this.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String key, CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.STATUS_CHANGE_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, which receivers can turn back with
		// CacheItem.Status.valueOf.
		intent.putExtra(STATUS_KEY, status.name());
		intent.putExtra(FILE_KEY, key);
		AudioCacheService.this.sendBroadcast(intent);
	}

	/**
	 * Returns true when the item is already present on disk or a download was handed to
	 * FileDownloader. Returns false for a null cache, an empty URI or no network. A cached entry
	 * whose file is missing falls through and is downloaded again. overwrite only skips the cached
	 * check.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay) {
		if ((cache == null) || (from == null) || (from.length() <= 0)) {
			return false;
		}

		// Check if already downloaded
		if (!overwrite && cache.isCached(from)) {
			final String to = cache.getPath(from);
			if (new File(to).exists()) {
				cache.setStatus(from, CacheItem.Status.READY);
				final Intent intent = new Intent();
				intent.setAction(AudioCacheService.ALREADY_IN_CACHE_BROADCAST_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FROM_URI_KEY, from);
				intent.putExtra(TO_PATH_KEY, to);
				intent.putExtra(AUTOPLAY_KEY, autoplay);
				AudioCacheService.this.sendBroadcast(intent);
				return true;
			}
		}

		// Check if network is available before trying to download
		if (!NetworkChecker.isNetworkAvailable()) {
			return false;
		}

		// Order matters: the item is queued, the cache directory is created, and a fresh path is
		// stored in the cache before the downloader is started with that same path.
		cache.setStatus(from, CacheItem.Status.QUEUED);
		new File(cache.getCacheDirectory()).mkdirs();
		cache.setPath(from, cache.createPath(from));
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(FROM_URI_KEY, from);
		intent.putExtra(TO_PATH_KEY,
				cache.getPath(from));
		// The request asks for audio content and lists text/html as an unacceptable MIME type for
		// the downloader.
		intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(AUTOPLAY_KEY, autoplay);
		intent.putExtra(OVERWRITE_KEY, false);
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		intent.putStringArrayListExtra(
				"habib.syech.syekher.offline.majelis.ulama.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(intent);

		return true;
	}

	/**
	 * Returns false without changing anything when there is no cache, no URI or no network, or
	 * when the item is not cached. A cached item with an empty path returns true and its state is
	 * left unchanged.
	 */
	public final boolean deleteItem(final String from) {
		if ((cache == null) || (from == null) || (from.length() <= 0)
				|| (!NetworkChecker.isNetworkAvailable()) || (!cache.isCached(from))) {
			return false;
		}
		final String path = cache.getPath(from);
		if ((path == null) || (path.length() <= 0)) {
			return true;
		}
		// Deletion runs asynchronously in DeleteFileTask, so true means the delete was started,
		// not finished. On success the entry stays in the cache, marked not downloaded and READY.
		if (new File(path).exists()) {
			new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
				@Override
				public void onDeleteFinished(boolean success) {
					if (success) {
						cache.setDownloaded(from, false);
						cache.setStatus(from, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction(AudioCacheService.DELETED_BROADCAST_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(FROM_URI_KEY, from);
						intent.putExtra(TO_PATH_KEY, path);
						AudioCacheService.this.sendBroadcast(intent);
					} else {
						// The failure message comes from a string resource formatted with the file
						// path.
						String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
						Intent intent = new Intent();
						intent.setAction(AudioCacheService.ERROR_BROADCAST_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(ERROR_KEY, error);
						intent.putExtra(FILE_KEY, from);
						AudioCacheService.this.sendBroadcast(intent);
					}
				}
			}
			).execute(path);
		} else {
			// If the file is already gone, the entry is reset at once and no broadcast is sent.
			cache.setDownloaded(from, false);
			cache.setStatus(from, CacheItem.Status.READY);
		}
		return true;
	}

	/**
	 * A CANCEL request is sent to FileDownloader only when the item's status is DOWNLOADING, so
	 * queued items are not cancelled here. The CANCELLED broadcast that may follow is handled by
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from) {
		if ((cache != null) && (from != null) && (from.length() > 0)) {
			CacheItem.Status status = cache.getStatus(from);
			if ((status != CacheItem.Status.QUEUED)
					&& (status == CacheItem.Status.DOWNLOADING)) {
				Intent intent = new Intent(
						"habib.syech.syekher.offline.majelis.ulama.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(FROM_URI_KEY, from);
				startService(intent);
			}
		}
	}
}
