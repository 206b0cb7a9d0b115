/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age, EXPAND rebuilds the current playlist from four
 * string-array resources and can save it afterwards, and SAVE writes the current playlist to a
 * file. Each job reports its outcome through broadcast intents. Each status change is also
 * committed to private shared preferences, so the static helpers can query progress from any
 * Context without a service reference. The loaded or expanded playlist is kept in a static field
 * that callers read and replace through the static accessors. CANCEL is caught in onStartCommand
 * on the main thread, which flags the running loader or expander while onHandleIntent is still
 * busy; onHandleIntent checks those flags after the work to choose the cancelled broadcast.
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
 * Intents are handled one at a time on a single worker thread, but onStartCommand and onDestroy
 * run on the main thread. That is why the loader, expander, status and cancel fields are volatile.
 */
public class Audio314586_PlaylistManager extends IntentService {


    // Loads and saves playlists
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Expands the current playlist from resource arrays
    private volatile Playlist.PlaylistExpander playlistExpander;
    // Current status of PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Current playlist
    private static Playlist currentPlaylist;
    // Cancel requested
    private volatile boolean cancelled;

    public Audio314586_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio314586_PlaylistManager");
    }

    /**
     * The playlist is static, so it belongs to the process rather than to one service instance. It
     * stays readable after the service stops, and it is null until a load, expand or
     * setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads playlist from file; returns null if it is missing, stale or could not be read
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before read(), so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled or failed load returns null as ERROR_LOADING; the caller reports a
                // cancel as CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The age is measured against the timestamp stored in the file. Example with
                    // the default maxAge of 86400000 ms (24 hours): a file written 90000000 ms
                    // before now gives an age above maxAge, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as STALE.
                    final long age = now - playlistLoader.timestamp;
                    // A maxAge of zero or less turns the age check off, so any readable file
                    // counts as FRESH.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        final Playlist playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    // Returns the PlaylistStatus stored in the shared preferences
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // The stored string is always written by setStatus as status.name(), so valueOf reads it
        // back to the same constant. When nothing has been stored yet, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Saves playlist to file and broadcasts the result
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or a null playlist, skips writing and goes directly to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running, so a write in
            // progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(
                            "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Skips the error path below. An IOException from write() reaches it.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Sets the PlaylistStatus for this PlaylistManager and stores it in the shared preferences
    private void setStatus(final PlaylistStatus status) {
        // The in-memory field is what broadcastError and the PLAYLIST_NOT_LOADED broadcast report.
        // The preference copy is what the static query methods read.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcasts an error with the current PlaylistStatus
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so each caller sets the specific
        // error status before calling this method.
        errorIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null )  {
            errorIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    // Returns true if the stored PlaylistStatus is EXPANDING
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the stored PlaylistStatus is LOADING or EXPANDING
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the stored PlaylistStatus is SAVING or EXPANDING
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Sets current Playlist reference
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless it's saving the playlist
        if (status != PlaylistStatus.SAVING) {
            // The loader is only marked CANCELLED when it is running or pending. A finished loader
            // is left alone.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled even while the status is SAVING.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is validated, so a bad request briefly shows
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. Passing 0 or less
                // accepts a file of any age.
                final long maxAge = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A load cancelled after it had
                    // already produced a playlist still ends as CANCELLED_LOADING and does not
                    // send PLAYLIST_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static reference is copied into a local, so a setCurrentPlaylist call from
                // another thread cannot change which playlist is expanded partway through.
                final Playlist expandingCurrentPlaylist = currentPlaylist;
                if (expandingCurrentPlaylist != null) {
                    // The id is captured before expansion, so error broadcasts name the playlist
                    // the job started from.
                    final String playlistId =  expandingCurrentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException, and
                    // nothing in this method catches it.
                    final int titlesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    // Only an empty filename switches saving off here. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                                    "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This catches a CANCEL that arrived before expansion started. Because it
                    // returns early, no expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingCurrentPlaylist.id);
                        return;
                    } else if (expandingCurrentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    expandingCurrentPlaylist.id, expandingCurrentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = expandingCurrentPlaylist.description;
                                playlistExpander.artwork = expandingCurrentPlaylist.artwork;
                                playlistExpander.author = expandingCurrentPlaylist.author;
                                playlistExpander.copyright = expandingCurrentPlaylist.copyright;
                                // addTracks takes files first, then titles, descriptions and track
                                // types, which differs from the order the arrays are read above.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled from another thread during addTracks or build ends as
                    // CANCELLED_EXPANDING, even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is updated before
                            // PLAYLIST_EXPANDED is sent.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING. A separate
                        // PLAYLIST_SAVED or error broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The SAVE action saves whatever the static playlist holds at this moment. If that
                // is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME"));
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job that
        // is still running in onHandleIntent instead of waiting behind it.
        if (intent != null && "habib.syech.syekher.offline.majelis.ulama.Audio314586.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The cancelled flag is only ever set to true here; no shown code sets it back.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
