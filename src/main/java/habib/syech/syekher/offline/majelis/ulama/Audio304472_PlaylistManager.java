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
 * Service managing the current playlist: loading it from a file, expanding it with
 * resource data and saving it to a given file.
 */
public class Audio304472_PlaylistManager extends IntentService {
    /**
     * Action for loading a playlist specified by the filename extra
     */
    static final String ACTION_LOAD = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.LOAD";
    /**
     * Action for saving the current playlist to the file specified by the filename extra
     */
    static final String ACTION_SAVE = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.SAVE";
    /**
     * Action for expanding the current playlist with the resource arrays given in the extras,
     * optionally saving it to the file specified by the filename extra
     */
    static final String ACTION_EXPAND = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.EXPAND";
    /**
     * Action to cancel loading or expanding an existing file or custom playlist
     */
    static final String ACTION_CANCEL = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.CANCEL";

    /**
     * The broadcast sent when the current playlist has been expanded, extras include the
     * playlist ID
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The broadcast sent when a playlist from a file has been loaded, extras include the file name
     * of the loaded playlist
     */
    static final String BROADCAST_PLAYLIST_LOADED = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The broadcast sent when a playlist could not be loaded from a file, extras include the
     * status and the file name
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The broadcast sent when the current playlist has been saved, extras include the
     * file name of the saved playlist
     */
    static final String BROADCAST_PLAYLIST_SAVED = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The broadcast sent when an operation (load, expand or save) has failed or has been
     * cancelled, extras include the status and the file name and/or playlist ID, depending
     * on the action
     */
    static final String BROADCAST_ERROR = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.ERROR";

    // Extras passed with the actions and broadcasts
    static final String EXTRA_FILENAME = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so DEFAULT_MAX_AGE applies when the extra is absent; a value of 0 or
     * less loads a file of any age.
     */
    static final String EXTRA_MAX_AGE_MS = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ID extras default to 0 when absent and are passed as they are to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist file, one day in ms
    private static final long DEFAULT_MAX_AGE = 86400000L;

    // Preference file and key holding the status of the playlist manager
    private static final String PREFERENCE_FILE_NAME = "habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager";
    /**
     * The status is stored by enum name, so renaming a PlaylistStatus constant leaves earlier
     * stored values unreadable by getStatus.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Retrieves the currently loaded playlist or NULL if there is none.
     *
     * @return The currently loaded playlist or NULL if one has not been loaded
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance of the service in this process; the worker
        // thread also assigns it after a successful load or expand.
        return currentPlaylist;
    }

    /**
     * Retrieves the status of the playlist manager for this application
     *
     * @param context Application context
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none has been stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default status if nothing can be found in the preference
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Try and load the status from the preferences
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // Only setStatus writes this key, and it stores an enum name; any text that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if ((preferences != null) && (preferences.contains(PREFERENCE_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if the current playlist is being expanded
     *
     * @param context The current context
     * @return True if the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference rather than the volatile field, so it reports the last
        // status any instance saved, even after the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being loaded or expanded
     *
     * @param context The current context
     * @return True if the current playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the current playlist is being saved or expanded
     *
     * @param context The current context
     * @return True if the current playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the current playlist
     *
     * @param playlist The new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* The current playlist */
    private static Playlist currentPlaylist;

    // The current status of the activity
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The processor to save playlists and assist in loading them
    private volatile Playlist.PlaylistLoader store;

    // The processor that expands playlists with resource data
    private volatile Playlist.PlaylistExpander expander;

    // Flag to signal if the current operation has been cancelled
    private volatile boolean cancelled;

    /**
     * Creates the service, its worker thread is named after this class.
     */
    public Audio304472_PlaylistManager() {
        // IntentService handles intents one at a time on this named worker thread, so LOAD, EXPAND
        // and SAVE never run at the same time.
        super(Audio304472_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads the playlist from the specified file
     *
     * @param fileName The file to load the playlist from
     * @param maxAge The maximum age in ms of the file, or 0 or less to load regardless of age.
     *                If the file is older than this value no playlist is returned
     * @return The playlist or null if there is an error
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new loader is made for each load and kept in the field so onStartCommand and onDestroy
        // can cancel it while read is running.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                long now = System.currentTimeMillis();
                store.read(this, fileName);

                // Only build the playlist if reading was neither cancelled nor failed
                if (!store.isCancelled() && !store.hasFailed()) {
                    // If this is older than the maximum age then it is out of date,
                    // signal this to the caller by leaving the playlist as null.
                    // A timestamp in the future also counts as out of date, while
                    // a maximum age of zero or less indicates always to load
                    long elapsed = now - store.timestamp;
                    // Example: with maxAge 86400000 a file stamped 90000000 ms ago is STALE and
                    // one stamped 3600000 ms ago is FRESH; with maxAge 0 both load.
                    if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // If we can't find the file there is no playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read error leaves the playlist null, and the caller then sends
                // BROADCAST_PLAYLIST_NOT_LOADED carrying this status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for a stale, missing or unreadable file, and also when the read was cancelled or
        // failed.
        return playlist;
    }

    /**
     * Saves the playlist to the specified file, if there is no playlist or no filename
     * specified an error is broadcast instead
     *
     * @param playlist The current playlist
     * @param fileName The file name with path
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Save the playlist if required
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // This replaces the loader field, so a later ACTION_CANCEL targets the save; onDestroy
            // leaves the loader alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast to notify related activities
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
                // Returns early, so the error path below is reached only for a null playlist, a
                // null or empty file name, or a write that threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the file name is sent, and it may be null here.
        broadcastError(fileName, null);
    }

    /**
     * Sets the status for the playlist manager
     *
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is read by onDestroy and the broadcasts, while the static getters read the
        // copy stored in the preferences.
        this.status = status;

        // Save the playlist status to preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Overwrite the existing status
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit writes before it returns, so a getStatus call made right afterwards sees
                // this value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message and details, ensure that either the fileName or
     * playListId is omitted or null
     *
     * @param fileName The file name or null
     * @param playListId The playlist ID, the filename can be omitted if specified
     */
    private void broadcastError(String fileName, String playListId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playListId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any loading that is running, but let saving finish
        if ((status != PlaylistStatus.SAVING) && (store != null)
                && ((store.isPending()) || (store.isRunning()))) {
            // The state is set directly to mark the loader cancelled; a loader used for saving
            // keeps running while the status is SAVING.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any expanding that is running
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the specified playlist
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                        DEFAULT_MAX_AGE);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Checked after the load returns. A cancel from onStartCommand, a cancelled
                    // loader, or a cancelled expander left over from an earlier EXPAND all report
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (store != null) && (store.isCancelled()) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // If loaded successfully send a broadcast to notify related activities
                        if (playlist != null) {
                            // currentPlaylist is replaced only after a load that succeeded and was
                            // not cancelled.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Reset the current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Load failed, broadcast this along with the status
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty file name is rejected before anything is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Change the existing playlist by expanding the current one
                // with the data from the resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared current playlist, so it needs a playlist from an
                // earlier load; without one it sends ERROR_EXPANDING with a null ID.
                Playlist playlist = currentPlaylist;
                Playlist returnPlaylist = null;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The file to save the expanded playlist to, if requested
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only save if the file name is not empty and saving was requested
                    boolean save = (!"".equals(fileName) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this intent ran stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* fileName */, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks is running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            // The expander starts from the ID and title of the current
                            // playlist, its other details are copied over
                            if (expander != null) {
                                // Read the track details from the resource arrays
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // The ID and title come in through the constructor; these four
                                // details are copied so the rebuilt playlist keeps them.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                // The built playlist replaces the current one entirely rather than
                                // being merged into it.
                                Playlist.PlaylistExpander done =
                                        expander.addTracks(files, titles, descriptions, types);

                                // Convert the expanded data to a playlist
                                // which will then completely replace the old one
                                returnPlaylist = done.build();
                            }
                        }
                    }
                    //  Examine the result to see if the operation succeeded
                    if ((expander != null) && expander.isCancelled()) {
                        // A cancel during addTracks takes priority over a built result, and
                        // currentPlaylist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* fileName */, id);
                    } else if (returnPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // If expanded successfully send a broadcast to notify related activities,
                        if (returnPlaylist != null) {
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that read it get the expanded playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save to the current playlist as well
                            currentPlaylist = returnPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    returnPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Save the expanded playlist if requested
                        if (save) {
                            // Runs after the EXPANDED broadcast and moves the status on to SAVED
                            // or ERROR_SAVING. fileName may be null when the extra was absent, and
                            // savePlaylist then reports ERROR_SAVING.
                            savePlaylist(returnPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* fileName */, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* fileName */, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the playlist to the specific file location
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever playlist is current; when there is none, ERROR_SAVING is
                // broadcast.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any running load or expand operation and stop the service
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
