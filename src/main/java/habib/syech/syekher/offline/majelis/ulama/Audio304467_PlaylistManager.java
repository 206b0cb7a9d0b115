package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} called to load a playlist or expand an existing one without
 * locking the user interface.
 * <h3>Intent actions</h3>
 * <ul>
 * <li><code>LOAD</code> &mdash; Call if there is no current playlist and you wish to asynchronously
 * load the playlist</li>
 * <li><code>EXPAND</code> &mdash; Call if there is a current playlist, expand the current playlist</li>
 * <li><code>SAVE</code> &mdash; Call if there is a current, "expanded" playlist, save it to a file</li>
 * <li><code>CANCEL</code> &mdash; Call if you wish to cancel a playlist that is being loaded or expanded</li>
 * </ul>
 */
public class Audio304467_PlaylistManager extends IntentService
{
	// playlist currently ready for use
	private static Playlist currentPlaylist;

	// status of playlist currently being loaded or expanded
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// playlist loader (used to load and save playlist files)
	private volatile Playlist.PlaylistLoader playlistFile;

	// playlist expander
	private volatile Playlist.PlaylistExpander playlistExpander;

	// true if the playlist generation was cancelled
	private volatile boolean cancelled;

	/**
	 * Get current playlist.
	 *
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance in the process. It is not persisted, and stays
		// null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Get whether playlist is currently being expanded.
	 *
	 * @param context Application context
	 * @return <code>true</code> if currently expanding playlist, <code>false</code> if not
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether playlist is currently being loaded or expanded.
	 *
	 * @param context Application context
	 * @return <code>true</code> if currently loading or expanding, <code>false</code> if not
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether playlist is currently being saved or expanded.
	 *
	 * @param context Application context
	 * @return <code>true</code> if currently saving or expanding, <code>false</code> if not
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts here as well as in isLoading.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current status of the <code>PlaylistManager</code>.
	 *
	 * @param context Application context
	 * @return <code>PlaylistStatus</code>
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Status is read from preferences, not the field, so callers get it without a service
		// instance. Never written gives UNKNOWN; a stored name that is not a PlaylistStatus makes
		// valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the current playlist.
	 *
	 * @param playlist Current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Required no argument constructor.
	 */
	public Audio304467_PlaylistManager() {
		super("Audio304467_PlaylistManager");
	}

	/**
	 * Load playlist.
	 *
	 * @param filename File to load playlist from
	 * @param maxAgeMilliSecs Maximum age of the playlist file (0 or less for any age)
	 * @return Loaded playlist, or <code>null</code> if none was loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return playlist;
		try {
			final long currentTimeMillis = System.currentTimeMillis();
			// The time is taken before reading, so read time does not add to the file's age.
			playlistFile.read(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				// skip this, cancelled or locked
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				final long age = currentTimeMillis - playlistFile.timestamp;
				// Age is checked only when maxAgeMilliSecs > 0, and a timestamp in the future
				// counts as stale. Example: with a limit of 86400000 (24 h), a file written 25 h
				// ago is STALE and null is returned. A cancelled or locked file also returns null.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save playlist.
	 *
	 * @param playlist Playlist to save
	 * @param filename File to save playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or an empty or null filename is reported as ERROR_SAVING; the broadcast
		// has no filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				// commit() is synchronous, so SAVED is stored before PLAYLIST_SAVED is sent.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status of the <code>PlaylistManager</code>.
	 *
	 * @param newStatus New <code>PlaylistStatus</code>
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field serves broadcasts and onDestroy; preferences serve the static getters.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Broadcast an error occurred whilst trying to generate the playlist.
	 *
	 * @param filename Filename to include in the error broadcast (if any)
	 * @param playlistId Playlist id to include in the error broadcast (if any)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// intent to broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is acted on here, on the calling thread, because onHandleIntent runs intents one
		// at a time and would reach it only after the current job. It is still queued through
		// super, where it does nothing.
		if (intent != null && "habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// cancel playlist loading / expanding
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				final long maxAgeMilliSecs = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					// no filename given, error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// loading playlist cancelled, broadcast cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// error occurred
						Intent b = new Intent();
						b.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						b.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
						b.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(b);
					} else {
						// playlist loaded - broadcast the good news
						if (playlist != null) {
							Intent b = new Intent();
							b.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// The status stays FRESH. currentPlaylist is replaced before the
							// broadcast is sent.
							currentPlaylist = playlist;
							b.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(b);
						}
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
					final boolean save;
					// Only an empty string turns saving off. With a null filename the save is
					// still attempted, and savePlaylist reports ERROR_SAVING.
					if ("".equals(filename)) {
						save = false;
					} else {
						save = intent.getBooleanExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Resource ids default to 0; a missing extra makes getStringArray
								// throw Resources.NotFoundException, which is not caught here.
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.tags = playlist.tags;
								expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own flag covers a cancel during expansion; a cancel before it
					// existed is caught by the cancelled check above.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// expanding playlist cancelled, broadcast cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						// error occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// playlist expanded - broadcast the good news
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent b = new Intent();
							b.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the optional save, which
							// writes this same playlist.
							currentPlaylist = expandedPlaylist;
							b.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(b);
						}
						// save the expanded playlist, if requested
						if (save) {
							// After a save, the status ends as SAVED or ERROR_SAVING instead of
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME"));
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			// cancel loading playlist, unless it is being saved
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// cancel expanding playlist
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
