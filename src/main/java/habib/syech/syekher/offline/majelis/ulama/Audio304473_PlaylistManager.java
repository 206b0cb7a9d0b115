/*
 * Runs playlist work on a worker thread. A load intent reads a stored playlist and keeps it only
 * if it is recent enough. An expand intent adds tracks from string-array resources to the current
 * playlist, and a save intent writes the current playlist to a file. Results go out as broadcasts,
 * and an accepted playlist is held in a static field that later intents and other code read
 * through getCurrentPlaylist. Each step records a PlaylistStatus through updateStatus, which the
 * static is* queries read back from shared preferences, while a cancel intent is acted on in
 * onStartCommand on the calling thread.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread. Each status change is also
 * written to shared preferences, so getStatus can see it from any component.
 */
public class Audio304473_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; CANCEL does its work earlier, in onStartCommand, and
	 * onHandleIntent ignores it.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS naming the failed
	 * step, plus the file name or playlist id when known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.ERROR";


	/**
	 * The four _RES_ID extras name the string-array resources read by an expand; FILENAME is the
	 * file to read or write; MAX_AGE_MILLISECS limits how old a loaded playlist may be.
	 */
	public static final String EXTRA_FILES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single intent: a playlist loaded by one intent is the input to a
	 * later expand or save; within this class it is replaced only when a load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears it, so once a cancel arrives it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the job in progress so onStartCommand and onDestroy can cancel it; savePlaylist also
	 * uses the loader field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio304473_PlaylistManager() {
		super("Audio304473_PlaylistManager");
	}

	/**
	 * Reads the stored value, not the field, so other components see the last status written by
	 * updateStatus even after this instance is gone; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			statusTemp = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusTemp;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving true, because an expand may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusTemp = getStatus(context);
		return (statusTemp == PlaylistStatus.LOADING || statusTemp == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusTemp = getStatus(context);
		return (statusTemp == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusTemp = getStatus(context);
		return (statusTemp == PlaylistStatus.SAVING || statusTemp == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Done here because onHandleIntent runs intents one at a time, so a cancel queued there
		// would wait behind the job it is meant to stop; the intent still goes to super.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which cancels the loader or expander again
			// if still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
        super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a write in progress can complete; a
		// load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms; zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default one day
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlistTemp = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING and overwrites the status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loadPlaylist() was cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlistTemp == null) {
						// A null result without cancellation leaves NOT_FOUND, STALE or
						// ERROR_LOADING from loadPlaylist, and that status goes in EXTRA_STATUS so
						// receivers can tell a stale file from a missing one.
						Intent intentBroadcast = new Intent();
				    	intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentBroadcast);
					}
					else {
						// Playlist loaded OK
						if (playlistTemp != null) {
					    	Intent intentBroadcast = new Intent();
					    	intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees it; status stays FRESH as
							// set by loadPlaylist.
							Audio304473_PlaylistManager.setCurrentPlaylist(playlistTemp);
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlistTemp = null;
				// Expanding needs a playlist from an earlier load or expand; without one the
				// branch reports ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
		        // A missing extra falls back to 0, which is not a valid resource id.
		        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs both the flag and a file name other than the empty
				// string.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
			        final Resources res = getResources();
			        if (res != null) {
						// The expander goes into the field before the slow work so a cancel from
						// onStartCommand can reach it; it copies id, title and header fields from
						// the current playlist and takes tracks from the four arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
					        String[] filenames = res.getStringArray(filesResId);
					        String[] titles = res.getStringArray(titlesResId);
					        String[] descriptions = res.getStringArray(descriptionsResId);
					        String[] trackTypes = res.getStringArray(trackTypesResId);
					        expander.info = playlist.info;
					        expander.author = playlist.author;
					        expander.description = playlist.description;
					        expander.artwork = playlist.artwork;
							playlistTemp = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
			        }
				}
				// A cancel during addTracks or build is reported as cancelled even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlistTemp == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// The expanded playlist replaces the current one before its id is broadcast;
					// the optional save runs next on this thread, so its SAVED or ERROR_SAVING
					// broadcast comes after EXPANDED.
					updateStatus(PlaylistStatus.EXPANDED);
					if (playlistTemp != null) {
				    	Intent intentBroadcast = new Intent();
				    	intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio304473_PlaylistManager.setCurrentPlaylist(playlistTemp);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistTemp.id);
						sendBroadcast(intentBroadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlistTemp, filename);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * The field is set first, and commit() writes synchronously, so getStatus sees the new value
	 * once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the failed step only from EXTRA_STATUS, so updateStatus must run before
	 * this; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intentBroadcast = new Intent();
    	intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	       intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		sendBroadcast(intentBroadcast);		
	}

	/**
	 * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING; so
	 * does an IOException from write, after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean savedOK = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The write runs through the loader field while status is SAVING, which keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					savedOK = true;
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentBroadcast);		
				} catch (IOException e) {
					e.printStackTrace();
					savedOK = false;
				}
			}
		}
		if (savedOK == false) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only for a completed, recent read; otherwise returns null and leaves the
	 * reason in status: ERROR_LOADING for a cancelled or failed read or other IOException, STALE
	 * when too old, NOT_FOUND for a missing file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from when the load started.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Load was cancelled while in progress
					newPlaylist = null;
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long loadAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					// Example with the default: a timestamp 90,000,000 ms before now gives an age
					// above 86,400,000, so STALE and null; a negative age, from a timestamp after
					// now, is also rejected.
					if (maxAgeMillisecs <= 0 || (loadAgeMillisecs >= 0 && loadAgeMillisecs <= maxAgeMillisecs)) {
						newPlaylist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
}
